/*
 * Keeps one alarm, the logged-in user and per-user message counts in a local SQLite database,
 * opened through SQLiteOpenHelper at schema version 3. onCreate builds the three tables and seeds
 * one alarm row; onUpgrade drops all three tables and rebuilds them, which discards the stored
 * rows. The current user and session are cached in static fields: getUser fills them from a row
 * with islogin 1, updateUser and updateSendPhoneStatus overwrite them, and exitLogin clears them.
 * getSession relies on getUser to load the session when its cache is empty.
 */
package me.clock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.clock.core.DTApplicationContext;
import me.clock.core.model.Alarm;
import me.clock.core.model.MsgCount;
import me.clock.core.model.UserInfo;

/**
 * 数据表管理类
 * 
 */

public class DTSqlite extends SQLiteOpenHelper {

    /**
     * Mirror the 1 and 0 stored in islogin. The SQL of the queries below writes the values
     * out.
     */
    public static final int STATELOGIN = 1;
    public static final int STATELOGOUT = 0;

    /**
     * These caches are static, so every DTSqlite object shares them, including objects made
     * through the public constructor rather than getInstance.
     */
    private static UserInfo mUser;
    private static String session;

    private static DTSqlite instance;

    /**
     * The helper is created on the first call, from the context returned by
     * DTApplicationContext.getInstance(), and the same object is returned after that.
     */
    public static DTSqlite getInstance() {
        if (instance == null)
            instance = new DTSqlite(DTApplicationContext.getInstance());
        return instance;
    }

    public DTSqlite(Context context) {

        // Raising the version number makes SQLiteOpenHelper call onUpgrade on existing installs,
        // which clears every table.
        super(context, DTDBCore.db_name, null, 3);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        clockTable(db);
        userTable(db);
        msgCountTable(db);
    }

    private void clockTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + DTDBCore.clock_name + "" +
                " (_id INTEGER PRIMARY KEY autoincrement," +
                "hour INTEGER, " +
                "minute INTEGER, " +
                "daysofweek varchar(30), " +
                "isused INTEGER," +
                "type INTEGER," +
                "sign varchar(100)," +
                "inter INETGER)";
        db.execSQL(sql);

        String init = "INSERT INTO "
                + DTDBCore.clock_name
                + "(hour, minute, daysofweek, isused,type,sign,inter) VALUES ";

        // Seeds the single row that getClock reads: 8:30, a daysofweek string of seven 1s, isused
        // 0 so the alarm starts off, type 0, interval 0, and a default note in sign.
        db.execSQL(init + "(8, 30, '1111111', 0, 0,'无备注',0);");
    }

    private void userTable(SQLiteDatabase db) {
        // Each column fragment ends with a comma except islogin, so islogin must stay last when
        // columns are added or reordered.
        String id = "_id INTEGER PRIMARY KEY autoincrement,";
        String user_id = "user_id INTEGER,";
        String session = "session varchar(40),";
        String nickname = "nickname varchar(20),";
        String avatar = "avatar varchar(100),";
        String sex = "sex varchar(20),";
        String birthday = "birthday varchar(100),";
        String city = "city varchar(100),";
        String highschool = "highschool varchar(100),";
        String college = "college varchar(100),";
        String desc = "desc varchar(100),";
        String isSendPhone = "isSendPhone INTEGER,";
        String islogin = "islogin INTEGER";
        String sql = "CREATE TABLE " + DTDBCore.user_name + " (" + id + user_id
                + session + nickname + avatar + sex + birthday + city + highschool + college + desc
                + isSendPhone + islogin + " );";
        db.execSQL(sql);
    }
    
    private void msgCountTable(SQLiteDatabase db) {
        String id = "_id INTEGER PRIMARY KEY autoincrement,";
        String user_id = "user_id INTEGER,";
        String phonecount = "phonecount INTEGER,";
        // user_id has no UNIQUE constraint; only the check-then-insert in insertMsgCount keeps one
        // row per user.
        String msgcount = "msgcount INTEGER";
        String sql = "CREATE TABLE " + DTDBCore.msg_count_name + " (" + id
                + user_id + phonecount + msgcount + " );";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
        // Every table is dropped whatever oldVersion is, so all users, counts and alarm settings
        // are lost and the seed alarm comes back.
        db.execSQL("DROP TABLE IF EXISTS " + DTDBCore.clock_name);
        db.execSQL("DROP TABLE IF EXISTS " + DTDBCore.user_name);
        db.execSQL("DROP TABLE IF EXISTS " + DTDBCore.msg_count_name);
        onCreate(db);
    }


    /**
     * Reads only the first row of the clock table, which is normally the seeded one. If the table
     * is empty, moveToFirst returns false and the column reads that follow throw.
     */
    public Alarm getClock() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(DTDBCore.clock_name, null, null, null, null,
                null, null);
        cursor.moveToFirst();

        Alarm alarm = new Alarm();
        alarm.id = cursor.getInt(cursor.getColumnIndex("_id"));
        alarm.hour = cursor.getInt(cursor.getColumnIndex("hour"));
        alarm.minute = cursor.getInt(cursor.getColumnIndex("minute"));
        alarm.weekday = cursor.getString(cursor.getColumnIndex("daysofweek"));
        alarm.type = cursor.getInt(cursor.getColumnIndex("type"));
        alarm.clock_inter = cursor.getInt(cursor.getColumnIndex("inter"));
        // An isused of 1 maps to is_on true; 0 or any other value maps to false.
        int isused = cursor.getInt(cursor.getColumnIndex("isused"));
        if (isused == 1) {
            alarm.is_on = true;
        } else {
            alarm.is_on = false;
        }
        alarm.sign = cursor.getString(cursor.getColumnIndex("sign"));

        alarm.init();
        cursor.close();

        return alarm;
    }

    /**
     * Writes every column except sign for the row with alarm.id, so a changed alarm.sign is never
     * saved here.
     */
    public void updateClock(Alarm alarm) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("hour", alarm.hour);
        cv.put("minute", alarm.minute);
        cv.put("daysofweek", alarm.weekday);
        if (alarm.is_on)
            cv.put("isused", 1);
        else
            cv.put("isused", 0);

        cv.put("type", alarm.type);
        cv.put("inter", alarm.clock_inter);
        db.update(DTDBCore.clock_name, cv, "_id=?", new String[]{alarm.id
                + ""});
    }

    /**
     * Upserts by user_id. An existing row goes through updateUser with STATELOGIN, which also
     * refreshes the static cache. A new row is inserted with isSendPhone 0 and islogin 1, but
     * mUser and session are left alone, and getUser reloads them only when mUser is null.
     */
    public void insertUser(UserInfo user, String session) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(DTDBCore.user_name, null, "user_id=?",
                new String[]{user.getId() + ""}, null, null, null);
        // On a fresh cursor, moveToNext moves to the first row, so it is true exactly when some
        // row has this user_id.
        if (c.moveToNext()) {
            updateUser(user, session, STATELOGIN);
        } else {
            db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("user_id", user.getId());
            cv.put("session", session);
            cv.put("nickname", user.getNickname());
            cv.put("avatar", user.getAvatar());
            cv.put("city", user.getCity());
            cv.put("sex", user.getSex());
            cv.put("highschool", user.getHighschool());
            cv.put("college", user.getCollege());
            cv.put("birthday", user.getBirthday());
            cv.put("desc", user.getDescription());
            cv.put("isSendPhone", 0);
            cv.put("islogin", STATELOGIN);
           
            // Rows for other users keep their islogin value. getUser takes whichever islogin-1 row
            // its query returns first.
            db.insert(DTDBCore.user_name, null, cv);
        }
        c.close();
    }
    
    /**
     * Upserts the counts by user_id: it updates the row if one exists and otherwise inserts a new
     * one.
     */
    public void insertMsgCount(MsgCount msg){
    	 SQLiteDatabase db = this.getReadableDatabase();
         Cursor c = db.query(DTDBCore.msg_count_name, null, "user_id=?",
                 new String[]{msg.getUser_id() + ""}, null, null, null);
         if (c.moveToNext()) {
        	 updateMsgCount(msg);
         }
         else{
        	 db = this.getWritableDatabase();
             ContentValues cv = new ContentValues();
             cv.put("user_id", msg.getUser_id());
             cv.put("phonecount", msg.getNew_phone_friend_count());
             cv.put("msgcount", msg.getNew_msg_count());
            
             db.insert(DTDBCore.msg_count_name, null, cv);
         }
         c.close();
    }
    
    /**
     * Returns null when no row has this user_id; if there are several, only the first one read is
     * used.
     */
    public MsgCount getMsgCount(int user_id){
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query(DTDBCore.msg_count_name, null, "user_id=?",
                new String[]{user_id + ""}, null, null, null);
        MsgCount msg = null;
        if (c.moveToNext()) {
        	msg = new MsgCount();
        	msg.setUser_id(c.getInt(c.getColumnIndex("user_id")));
        	msg.setNew_phone_friend_count(c.getInt(c.getColumnIndex("phonecount")));
        	msg.setNew_msg_count(c.getInt(c.getColumnIndex("msgcount")));
        }
        c.close();
		return msg;
    }
    
    /**
     * Overwrites every row that has this user_id, with user_id rewritten to the same value.
     */
    private void updateMsgCount(MsgCount msg){
    	 SQLiteDatabase db = this.getWritableDatabase();
         ContentValues cv = new ContentValues();
         cv.put("user_id", msg.getUser_id());
         cv.put("phonecount", msg.getNew_phone_friend_count());
         cv.put("msgcount", msg.getNew_msg_count());
        
         db.update(DTDBCore.msg_count_name, cv, "user_id=?",
                 new String[]{msg.getUser_id()+""});
    }

    /**
     * Leaves isSendPhone unchanged. The user is cached even when isLogin is STATELOGOUT, so
     * isLogin() still returns true afterwards until exitLogin clears the cache.
     */
    public void updateUser(UserInfo user, String session, int isLogin) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("session", session);
        cv.put("nickname", user.getNickname());
        cv.put("avatar", user.getAvatar());
        cv.put("city", user.getCity());
        cv.put("sex", user.getSex());

        cv.put("highschool", user.getHighschool());
        cv.put("college", user.getCollege());
        cv.put("birthday", user.getBirthday());
        cv.put("desc", user.getDescription());
        // Marks the row with isLogin, then replaces the cached user and session so getUser and
        // getSession skip the query.
        cv.put("islogin", isLogin);
        db.update(DTDBCore.user_name, cv, "user_id=?",
                new String[]{user.getId() + ""});
        mUser = user;
        DTSqlite.session = session;
        // Closing here closes the helper's shared database; the next getReadableDatabase or
        // getWritableDatabase call reopens it.
        db.close();
    }

    /**
     * Writes only the isSendPhone column and replaces the cached user with me, without touching
     * session. A null me does nothing.
     */
    public void updateSendPhoneStatus(UserInfo me) {
        if (me != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("isSendPhone", me.getIsSendPhone());
            db.update(DTDBCore.user_name, cv, "user_id=?",
                    new String[]{me.getId() + ""});
            mUser = me;
        }
    }


    /**
     * True when getUser yields a user, either the cached one or one loaded from a row with islogin
     * 1; the assignment to mUser makes that reload stick.
     */
    public boolean isLogin() {
        boolean isLogin = false;
        mUser = getUser();
        if (mUser != null)
            isLogin = true;
        return isLogin;
    }


    /**
     * Returns the cached user when there is one and never checks it against the table. Otherwise
     * it loads the first row with islogin 1 and caches both the user and its session. If there is
     * no such row, it returns null and the cache stays empty.
     */
    public UserInfo getUser() {
        UserInfo user = null;
        if (mUser != null) {
            user = mUser;
        } else {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor c = db.query(DTDBCore.user_name, null, "islogin=?",
                    new String[]{"1"}, null, null, null);
            if (c.moveToNext()) {
                mUser = new UserInfo();
                mUser.setId(c.getInt(c.getColumnIndex("user_id")));
                session = c.getString(c.getColumnIndex("session"));
                mUser.setNickname(c.getString(c.getColumnIndex("nickname")));
                mUser.setAvatar(c.getString(c.getColumnIndex("avatar")));

                mUser.setSex(c.getString(c.getColumnIndex("sex")));

                mUser.setCollege(c.getString(c.getColumnIndex("college")));
                mUser.setBirthday(c.getString(c.getColumnIndex("birthday")));
                mUser.setHighschool(c.getString(c.getColumnIndex("highschool")));
                mUser.setIsSendPhone(c.getInt(c.getColumnIndex("isSendPhone")));
                mUser.setDescription(c.getString(c.getColumnIndex("desc")));
                mUser.setCity(c.getString(c.getColumnIndex("city")));
                user = mUser;
                c.close();
            }
            else
            	c.close();
        }
        return user;
    }
    
    /**
     * getUser queries only when mUser is null. So if updateSendPhoneStatus cached a user while
     * session was null, getUser finds that cache, skips the query, and this method returns null.
     */
    public String getSession(){
    	if (session == null){
    		getUser();
    	}
    	return session;
    }

    public void exitLogin() {
        // Sets every logged-in row to 0 in one statement, then clears both caches so the next
        // getUser has to query again.
        String sql = "update " + DTDBCore.user_name + " set islogin=0 where islogin =1";
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL(sql);
        mUser = null;
        session = null;
    }
}
