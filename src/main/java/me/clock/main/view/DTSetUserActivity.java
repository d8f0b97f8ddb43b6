/*
 * Edits the signed-in user's profile. onCreate fills the fields from mUser or from saved state,
 * and onClick opens dialogs, the soft keyboard, a city list, the camera or the gallery.
 * onActivityResult hands a chosen picture to ImageCall, which processes it off the UI thread and
 * makes it the avatar or the window background according to mPhotoSign. Saving runs as a chain: if
 * the avatar is a local file, AvatarTokenModel fetches an upload token, upLoadAvatar sends the
 * file and replaces mAvatarUrl with a remote address, and then updateUser starts UpdateUser, which
 * sends nine fields and on success copies them into mUser and the local database. The inherited
 * mLoadDialog covers the chain, and cancelLoadDialog clears the isExecute flags of both tasks so
 * that their finish steps do nothing.
 */
package me.clock.main.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.FileToken;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.util.DTFileNameUtil;
import me.clock.util.DTPublicToast;
import me.clock.util.image.FileFetcher;
import me.clock.util.qiniu.auth.JSONObjectRet;
import me.clock.util.qiniu.io.IO;
import me.clock.util.qiniu.io.PutExtra;
import me.clock.util.qiniu.utils.InputStreamAt;
import me.zenroria.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 修改个人信息界面, 图片可拍照或从相册选取, 图片上传等采用异步请求, 等待对话框....
 * 
 */
public class DTSetUserActivity extends DTActivity implements OnClickListener,
		OnDateSetListener {
	private ImageView mOk, mAvatar, mAvatarBtn;
	private LinearLayout mCityLayout, mHighLayout, mCollegeLayout;
	private EditText mNickname, mDesc, mHighSchool, mCollege;
	private TextView mCity, mSex, mBirthday;
	private Dialog mCameraDialog, mBgDialog, mSexDialog;
	private InputMethodManager mInput;
	private FileFetcher mFetcher;
	private UpdateUser mUpdateUser;
	private AvatarTokenModel mAvatarToken;
	/**
	 * mAvatarUrl holds either the avatar's server address or, after a picture is picked, a local
	 * file path, and the ok click tells these apart by whether it contains http. fileUrl is the
	 * path handed to the camera, and sex caches the MALE or FEMALE value last built from mSex,
	 * which UpdateUser stores.
	 */
	private String mAvatarUrl, fileUrl, sex;
	/**
	 * This is static so that interActivity can set it before the activity exists; it is also
	 * written to the saved state. CENTER_ME makes back and a successful save simply finish, while
	 * RSG leads on to the main screen.
	 */
	private static int mSign;
	/**
	 * CITY is a request code beside PHOTO and CAMERA, CENTER_ME and RSG are mSign values, and AVATAR
	 * and BACKGROUND are mPhotoSign values, so equal numbers across the groups never meet in one
	 * comparison.
	 */
	public static final int CENTER_ME = 0, RSG = 1, CITY = 2, AVATAR = 1,
			BACKGROUND = 2;
	/**
	 * Holds AVATAR or BACKGROUND. It is set by the click that opened a picture dialog and read
	 * when the picture comes back, including by IO.rotateImageFile.
	 */
	public int mPhotoSign;

	/**
	 * Stores sign in the static mSign before starting the activity, so the new instance already
	 * sees it in onCreate.
	 */
	public static void interActivity(Context context, int sign) {
		mSign = sign;
		Intent intent = new Intent(context, DTSetUserActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_set_user);
		mLoadDialog.setMessage(getString(R.string.update_user_load));
		// UI initialization
		mOk = (ImageView) findViewById(R.id.ok);
		mAvatar = (ImageView) findViewById(R.id.user_avatar);
		mAvatarBtn = (ImageView) findViewById(R.id.user_avatar_btn);
		mNickname = (EditText) findViewById(R.id.user_nickname);
		mDesc = (EditText) findViewById(R.id.user_desc);
		mCity = (TextView) findViewById(R.id.user_city);
		mHighSchool = (EditText) findViewById(R.id.user_highschool);
		mCollege = (EditText) findViewById(R.id.user_college);
		mBirthday = (TextView) findViewById(R.id.user_birthday);
		mSex = (TextView) findViewById(R.id.user_sex);
		mBgLayout = (LinearLayout) findViewById(R.id.user_bg);
		mDescLayout = (LinearLayout) findViewById(R.id.user_desc_layout);
		mNicknameLayout = (LinearLayout) findViewById(R.id.user_nickname_layout);
		mSexLayout = (LinearLayout) findViewById(R.id.user_sex_layout);
		mBirthdayLayout = (LinearLayout) findViewById(R.id.user_birthday_layout);
		mCityLayout = (LinearLayout) findViewById(R.id.user_city_layout);
		mHighLayout = (LinearLayout) findViewById(R.id.user_highschool_layout);
		mCollegeLayout = (LinearLayout) findViewById(R.id.user_college_layout);
		// dialog initialization
		initDateDialog();
		// Each dialog is built once here and reused; the buttons in the camera, background and sex
		// dialogs send their clicks to this activity's onClick, which tells them apart by view id.
		initDialog();
		initSexDialog();
		initBgDialog();
		mInput = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The shared application image loader, used by initView to load a remote avatar.
		mFetcher = DTApplicationContext.getInstance().mImageFetcher;

		if (savedInstanceState != null) {
			// After recreation the widgets come from the UserInfo built in onSaveInstanceState,
			// which holds unsaved edits, instead of from mUser.
			initView((UserInfo) savedInstanceState.getSerializable("user"));
			// Restore mSign, the camera target path and what the picture is for, because the
			// camera app may cause this activity to be recreated before its result arrives.
			mSign = savedInstanceState.getInt("mSign");
			fileUrl = savedInstanceState.getString("fileUrl");
			mPhotoSign = savedInstanceState.getInt("photoSign");
		} else {
			initView(mUser);
		}

		// A custom background path is stored in mClockInfoShare under bgurl; an empty or missing
		// file falls back to the default drawable. ImageCall writes this key and the update_bg
		// button resets it to empty.
		String bg_url = mClockInfoShare.getString("bgurl", "");
		File file = new File(bg_url);
		if (file.exists()) {
			BitmapDrawable choiceImage = new BitmapDrawable(bg_url); // 需要设置的图片转化为BitmapDrawable
			choiceImage.setGravity(Gravity.FILL_HORIZONTAL
					| Gravity.FILL_VERTICAL);
			getWindow().setBackgroundDrawable(choiceImage);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.dt_bg);
		}

		mOk.setOnClickListener(this);
		mAvatar.setOnClickListener(this);
		mAvatarBtn.setOnClickListener(this);
		mSexLayout.setOnClickListener(this);
		mCity.setOnClickListener(this);
		mBgLayout.setOnClickListener(this);
		mDescLayout.setOnClickListener(this);
		mNicknameLayout.setOnClickListener(this);
		mBirthdayLayout.setOnClickListener(this);
		mCityLayout.setOnClickListener(this);
		mHighLayout.setOnClickListener(this);
		mCollegeLayout.setOnClickListener(this);
	}

	/**
	 * Copies a UserInfo into the widgets. An avatar is loaded remotely with AVATAR_FORMAT_NORMAL
	 * appended unless it is null or the text null, in which case a placeholder is shown. An empty
	 * city keeps the layout's text, and any sex other than MALE, including null, shows as woman.
	 */
	private void initView(UserInfo user) {
		mAvatarUrl = user.getAvatar();
		mNickname.setText(user.getNickname());
		if (!"null".equals(user.getAvatar()) && user.getAvatar() != null) {
			mFetcher.loadImage(user.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, mAvatar);
		} else {
			mAvatar.setImageResource(R.drawable.icon_sign_in_btn);
		}
		if (!TextUtils.isEmpty(user.getCity())) {
			mCity.setText(user.getCity());
		}
		mHighSchool.setText(user.getHighschool());
		mCollege.setText(user.getCollege());
		mBirthday.setText(user.getBirthday());
		mDesc.setText(user.getDescription());
		if ("MALE".equals(user.getSex())) {
			mSex.setText(R.string.man);
		} else {
			mSex.setText(R.string.woman);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String nickname = mNickname.getText().toString();
		String birthday = mBirthday.getText().toString();
		String city = mCity.getText().toString();
		String highschool = mHighSchool.getText().toString();
		String college = mCollege.getText().toString();
		if (getString(R.string.man).equals(mSex.getText().toString())) {
			sex = "MALE";
		} else {
			sex = "FEMALE";
		}
		UserInfo user = new UserInfo();
		user.setNickname(nickname);
		user.setBirthday(birthday);
		user.setCity(city);
		user.setHighschool(highschool);
		user.setCollege(college);
		user.setSex(sex);
		user.setDescription(mDesc.getText().toString());
		user.setAvatar(mAvatarUrl);
		outState.putSerializable("user", user);
		outState.putInt("mSign", mSign);
		outState.putString("fileUrl", fileUrl);
		outState.putInt("photoSign", mPhotoSign);
	}

	private DatePickerDialog mBirthDialog;

	private void initDateDialog() {
		// The picker starts at a fixed date, and the birthday click moves it to another fixed date
		// before showing it, so it never starts from the birthday text already on screen.
		mBirthDialog = new DatePickerDialog(this, this, 1900, 1, 1);
		mBirthDialog.setTitle(R.string.user_bir_title);
	}

	private void initDialog() {
		mCameraDialog = new Dialog(this, R.style.dialog);
		mCameraDialog.setCanceledOnTouchOutside(true);
		mCameraDialog.setContentView(R.layout.image_option);
		mCameraDialog.findViewById(R.id.image_camera).setOnClickListener(this);
		mCameraDialog.findViewById(R.id.image_photo).setOnClickListener(this);
	}

	private void initBgDialog() {
		mBgDialog = new Dialog(this, R.style.dialog);
		mBgDialog.setCanceledOnTouchOutside(true);
		mBgDialog.setContentView(R.layout.bg_option);
		mBgDialog.findViewById(R.id.update_bg).setOnClickListener(this);
		mBgDialog.findViewById(R.id.update_bg_photo).setOnClickListener(this);
	}

	private void initSexDialog() {
		mSexDialog = new Dialog(this, R.style.dialog);
		mSexDialog.setCanceledOnTouchOutside(true);
		mSexDialog.setContentView(R.layout.sex_option);
		mSexDialog.findViewById(R.id.man).setOnClickListener(this);
		mSexDialog.findViewById(R.id.woman).setOnClickListener(this);
	}

	/**
	 * Reads the form and saves it through UpdateUser on a background task; an empty nickname only
	 * shows a toast and sends nothing. The argument order id, nickname, avatar, birthday, city,
	 * highschool, college, sex, description must match the key array in
	 * UpdateUser.onCallBackStart, which reads the values by index.
	 */
	private void updateUser() {
		int id = mUser.getId();
		String nickname = mNickname.getText().toString();
		String birthday = mBirthday.getText().toString();
		String city = mCity.getText().toString();
		String highschool = mHighSchool.getText().toString();
		String college = mCollege.getText().toString();
		String desc = mDesc.getText().toString();
		if (getString(R.string.man).equals(mSex.getText().toString())) {
			sex = "MALE";
		} else {
			sex = "FEMALE";
		}

		if ("".equals(nickname)) {
			DTPublicToast.makeText(R.string.nickname_input);
		} else {
			// The dialog may already be showing when this is reached from a finished avatar
			// upload.
			if (!mLoadDialog.isShowing()) {
				mLoadDialog.show();
			}
			mUpdateUser = new UpdateUser();
			// executeOnExecutor is only available from Honeycomb on, so older versions fall back
			// to execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DTAsyncTask(mUpdateUser).executeOnExecutor(
						DTApplicationContext.EXECUTOR, id, nickname,
						mAvatarUrl, birthday, city, highschool, college, sex,
						desc);
			} else {
				new DTAsyncTask(mUpdateUser).execute(id, nickname, mAvatarUrl,
						birthday, city, highschool, college, sex, desc);
			}
		}
	}

	@Override
	public void cancelLoadDialog() {
		if (mUpdateUser != null) {
			mUpdateUser.setExecute(false);
		}
		if (mAvatarToken != null) {
			mAvatarToken.setExecute(false);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the inherited back handling, CENTER_ME finishes the activity, while any other sign
		// opens the main screen.
		if (mSign == CENTER_ME) {
			finish();
		} else {
			DTMainActivity.interActivity(this);
		}
	}

	private LinearLayout mDescLayout, mNicknameLayout, mSexLayout,
			mBirthdayLayout, mBgLayout;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_bg:
			mBgDialog.cancel();
			// Storing an empty path makes onCreate treat the custom background as missing and use
			// the default on the next start.
			mClockInfoShare.edit().putString("bgurl", "").commit();
			getWindow().setBackgroundDrawableResource(R.drawable.dt_bg);
			break;
		case R.id.update_bg_photo:
			mBgDialog.cancel();
			Intent bgIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Both gallery picks use request code PHOTO; mPhotoSign decides whether the result
			// becomes the avatar or the background.
			startActivityForResult(bgIntent, PHOTO);
			break;
		case R.id.ok:
			// With no avatar (null or the text "null"), or one containing "http" (already remote),
			// the profile is saved at once. A picked picture goes through token, upload, then save.
			if (mAvatarUrl == null || "null".equals(mAvatarUrl) || mAvatarUrl.contains("http")) {
				updateUser();
			} else {
				if (!mLoadDialog.isShowing()) {
					mLoadDialog.show();
				}
				// The token task's finish step starts the upload, and the upload's success calls
				// updateUser with the remote address.
				mAvatarToken = new AvatarTokenModel();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DTAsyncTask(mAvatarToken)
							.executeOnExecutor(DTApplicationContext.EXECUTOR);
				} else {
					new DTAsyncTask(mAvatarToken).execute();
				}
			}
			break;
		case R.id.man:
			mSexDialog.cancel();
			mSex.setText(R.string.man);
			break;
		case R.id.woman:
			mSexDialog.cancel();
			mSex.setText(R.string.woman);
			break;
		case R.id.user_avatar:
		case R.id.user_avatar_btn:
			// mPhotoSign is set before the dialog opens because the returning picture is routed by
			// it.
			mPhotoSign = AVATAR;
			mCameraDialog.show();
			break;
		case R.id.user_bg:
			mPhotoSign = BACKGROUND;
			mBgDialog.show();
			break;
		case R.id.user_desc_layout:
			mDesc.requestFocus();
			mDesc.setSelection(mDesc.getText().toString().length());
			mInput.showSoftInput(mDesc, 0);
			break;
		case R.id.user_nickname_layout:
			mNickname.requestFocus();
			mNickname.setSelection(mNickname.getText().toString().length());
			mInput.showSoftInput(mNickname, 0);
			break;
		case R.id.user_sex_layout:
			mSexDialog.show();
			break;
		case R.id.user_birthday_layout:
			// Resetting on each opening means the picker never starts from the date chosen last
			// time.
			mBirthDialog.updateDate(1990, 1, 1);
			mBirthDialog.show();
			break;
		case R.id.user_city_layout:
			Intent intent = new Intent(DTSetUserActivity.this,
					DTProvinceList.class);
			// DTProvinceList is expected to return a cityname extra, which onActivityResult
			// handles before any picture handling.
			startActivityForResult(intent, CITY);
			break;
		case R.id.user_highschool_layout:
			mHighSchool.requestFocus();
			mHighSchool.setSelection(mHighSchool.getText().toString().length());
			mInput.showSoftInput(mHighSchool, 0);
			break;
		case R.id.user_college_layout:
			mCollege.requestFocus();
			mCollege.setSelection(mCollege.getText().toString().length());
			mInput.showSoftInput(mCollege, 0);
			break;
		case R.id.image_camera:
			mCameraDialog.cancel();
			// The path is kept in fileUrl because the camera writes the file there without
			// returning a path; onSaveInstanceState keeps it across recreation.
			fileUrl = DTFileNameUtil.getImageDocument()
					+ System.currentTimeMillis() + ".jpg";
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(fileUrl)));
			startActivityForResult(cameraIntent, CAMERA);
			break;
		case R.id.image_photo:
			mCameraDialog.cancel();
			Intent photoIntent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoIntent, PHOTO);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// DatePicker months count from zero, so one is added: year 1990, month 0 and day 15 give
		// 1990, the year marker, 1, the month marker, 15 and the day marker.
		mBirthday.setText(new StringBuilder().append(year).append("年")
				.append(monthOfYear + 1).append("月").append(dayOfMonth)
				.append("日"));
	}

	/**
	 * A static flag, so a second upload request made while one is running is dropped; both upload
	 * callbacks clear it.
	 */
	private static boolean uploading = false;
	private static String requestdomain = "http://files.example/";

	/**
	 * Uploads the local file at mAvatarUrl under the filename from the token, with CRC checking
	 * on. On success mAvatarUrl becomes requestdomain plus that filename, which contains http, so
	 * this save and later saves treat it as remote. On failure the loading dialog closes and a
	 * network error toast is shown.
	 */
	public void upLoadAvatar(String uptoken, final String filename) {
		if (!uploading) {
			uploading = true;
			PutExtra extra = new PutExtra();
			extra.checkCrc = 1;
			extra.params.put("x:arg", "value");
			File file = new File(mAvatarUrl);
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			InputStreamAt isa = InputStreamAt.fromInputStream(this, fis);
			IO.put(uptoken, filename, isa, extra, new JSONObjectRet() {
				@Override
				public void onSuccess(JSONObject resp) {
					uploading = false;
					mAvatarUrl = requestdomain + filename;
					updateUser();
				}

				@Override
				public void onFailure(Exception ex) {
					uploading = false;
					if (mLoadDialog.isShowing()) {
						mLoadDialog.cancel();
					}
					DTPublicToast.makeText(R.string.net_error);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every result, including a cancelled one, logs the take_photo event; only RESULT_OK
		// results are handled.
		MobclickAgent.onEvent(this, "take_photo");
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CITY) {
				String cityname = data.getStringExtra("cityname").replaceAll(
						"市", "");
				mCity.setText(cityname);
				return;
			}
			// CITY results have returned already, so any other request code is treated as a
			// picture. The inherited getFilePath receives fileUrl, the request code and the data,
			// and its path goes to ImageCall.
			String path = getFilePath(fileUrl, requestCode, data);
			new DTAsyncTask(new ImageCall()).execute(path);
		}
	}

	/**
	 * 获取图片成功后回调
	 * 
	 */
	class ImageCall implements DTCallBack {
		@Override
		public Object onCallBackStart(Object... obj) {
			// Runs on the background side of DTAsyncTask. IO.rotateImageFile also receives
			// mPhotoSign, and the File it returns, or null, reaches onCallBackFinish.
			return IO.rotateImageFile((String) obj[0],
					getApplicationContext(), mPhotoSign);
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				File file = (File) obj;
				if (file.exists()) {
					if (mPhotoSign == AVATAR) {
						mAvatarUrl = file.getPath();
						mAvatar.setImageURI(Uri.fromFile(file));
					} else {
						mClockInfoShare.edit()
								.putString("bgurl", file.getPath()).commit();
						getWindow().setBackgroundDrawable(
								new BitmapDrawable(file.getPath())); // 转化为BitmapDrawable
					}
				} else {
					mAvatarUrl = null;
				}
			} else {
				DTPublicToast.makeText(R.string.user_avatar_error);
			}
		}
	}

	/**
	 * Fetches an upload token from DTHttpUrl.TOKEN and parses the token string inside the response
	 * into a FileToken with Gson. A DTException is shown on the UI thread and closes the dialog,
	 * while a JSON error only prints a trace; either failure returns null.
	 */
	class AvatarTokenModel implements DTCallBack {
		/**
		 * Starts true; cancelLoadDialog sets it false so that results arriving later are ignored.
		 */
		private boolean isExecute = true;

		public void setExecute(boolean isExecute) {
			this.isExecute = isExecute;
		}

		@Override
		public Object onCallBackStart(Object... objects) {
			Object o = null;
			try {
				String result = DTHttpClient.getinfo("get", DTHttpUrl.TOKEN);
				Gson gson = new Gson();
				o = gson.fromJson(new JSONObject(result).getString("token"),
						FileToken.class);
			} catch (final DTException e) {
				if (isExecute) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DTPublicToast.makeText(e.getMsg());
							if (mLoadDialog.isShowing()) {
								mLoadDialog.cancel();
							}
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (isExecute) {
				if (obj != null) {
					FileToken token = (FileToken) obj;
					// The jpg entry of the token supplies both the upload authorisation and the
					// remote filename.
					upLoadAvatar(token.getJpg().getAuth(), token.getJpg()
							.getFilename());
				} else {
					if (mLoadDialog.isShowing()) {
						mLoadDialog.cancel();
					}
					DTPublicToast.makeText("七牛TOKEN失败");
				}
			}
		}
	}

	/**
	 * 修改个人信息 - 请求网络完成后回调
	 * 
	 */
	class UpdateUser implements DTCallBack {
		/**
		 * Starts true; cancelLoadDialog sets it false so that a late result neither changes mUser
		 * nor leaves the screen.
		 */
		private boolean isExecute = true;

		public void setExecute(boolean isExecute) {
			this.isExecute = isExecute;
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			String result;
			try {
				result = DTHttpClient
						.postinfo(
								"put",
								DTHttpUrl.GET_ME,
								new String[] { "id", "nickname", "avatar",
										"birthday", "city", "highschool",
										"college", "sex", "description" },
								new Object[] { obj[0], obj[1], obj[2], obj[3],
										obj[4], obj[5], obj[6], obj[7], obj[8] });
			} catch (final DTException e) {
				if (isExecute) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mLoadDialog.isShowing()) {
								mLoadDialog.cancel();
							}
							DTPublicToast.makeText(e.getMsg());
						}
					});
				}
				result = null;
			}
			return result;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (isExecute) {
				if (mLoadDialog.isShowing()) {
					mLoadDialog.cancel();
				}
				if (obj != null) {
					mUser.setNickname(mNickname.getText().toString());
					mUser.setAvatar(mAvatarUrl);
					mUser.setBirthday(mBirthday.getText().toString());
					mUser.setCity(mCity.getText().toString());
					mUser.setHighschool(mHighSchool.getText().toString());
					mUser.setCollege(mCollege.getText().toString());
					mUser.setSex(sex);
					mUser.setDescription(mDesc.getText().toString());
					DTSqlite.getInstance().updateUser(mUser,
							DTSqlite.getInstance().getSession(), DTSqlite.STATELOGIN);// 更新缓存
				}
				// After a failed save the screen stays, with the edits, for another try.
				if (obj == null) {
					return;
				}
				// RSG goes on to the main screen, and CENTER_ME returns to the caller by
				// finishing.
				if (mSign == RSG) {
					DTMainActivity.interActivity(DTSetUserActivity.this);
				} else {
					finish();
				}
			}
		}
	}
}
