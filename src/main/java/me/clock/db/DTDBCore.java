package me.clock.db;

/**
 * 本地数据库核心类
 *
 */
public interface DTDBCore {
	/** * 数据库名称  */
	public final static String db_name = "dt.db"; 
	/** * 数据表名称  */
	public static final String clock_name = "zenroria"; 
	
	/** * 用户数据表名称  */
	public static final String user_name = "dtuser";
	
	/** * 消息计数数据表名称  */
	public static final String msg_count_name = "dtmsgcount";
	 	
}
