/*
 * Wraps the server API in one shared object that builds, signs and posts JSON requests and turns
 * the replies into model objects. Each public operation starts a body with newParams, adds its own
 * fields and passes it to requestAsync, which runs requestSigned on a new thread. requestSigned
 * adds device fields, signs the body, posts it through sendPost, and checks the HTTP status and
 * the reply's signature. requestAsync sends a "0000" reply's data to the operation's
 * ResponseHandler, which converts it for the caller's ResultCallback; on code 5000 it renews the
 * session through refreshSession and resends once. The token, user id, session cookie,
 * alternate-host flag and last error message are fields shared by every request.
 */
package com.torraren.bicyclexa.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.torraren.bicyclexa.model.Terminal;
import com.torraren.bicyclexa.model.Notice;
import com.torraren.bicyclexa.model.PageInfo;
import com.torraren.bicyclexa.model.PayOrder;
import com.torraren.bicyclexa.model.RentOrder;
import com.torraren.bicyclexa.model.RentRecord;
import com.torraren.bicyclexa.model.TradeRecord;
import com.torraren.bicyclexa.model.UserInfo;

import app.update.AppLogger;
import app.update.ByteStrings;
import app.update.DateUtils;
import app.update.OrderedJsonObject;
import app.update.SignUtil;
import app.update.StringUtil;
import app.update.TeaCipher;


import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

	/**
	 * Created lazily by getInstance, so every caller shares one token, cookie and user id.
	 */
	private static WebService instance;
	/**
	 * Starts empty and is copied into every body by newParams. It is replaced only after a
	 * successful login, registration, refreshLogin or refreshSession reply, so requests built
	 * before that carry the old value.
	 */
	private String token = "";
	/**
	 * Used by refreshSession to identify the account. In the code here it is assigned only in
	 * refreshLogin's success handler and stays 0 until then.
	 */
	private int userId;
	/**
	 * Becomes true after the first socket timeout in requestSigned and is never reset here.
	 * uploadLog reads it to choose between two upload addresses.
	 */
	private boolean useAltHost = false;

	/**
	 * Computed once when the singleton is built, then sent as device_os with every signed request
	 * and in the upload log description.
	 */
	private final String deviceOs = "Android " + AppLogger.getOsVersion();
	private final String deviceInfo = AppLogger.getDeviceBrand() + AppLogger.getDeviceModel();
	/**
	 * Sent as device_imei in every signed request and log upload, and stays null unless assigned.
	 */
	private String deviceImei = null;

	/**
	 * Set through setAppVersion and sent as appver. Requests made before that call carry null.
	 */
	private String appVersion = null;

	/**
	 * Holds the message from the most recent requestSigned call, which clears it on entry.
	 * requestAsync reads it right after a null result to report the failure.
	 */
	private String errorMessage;

	/**
	 * Session cookie captured from the first response that carries Set-Cookie and attached to
	 * every later request by attachCookie.
	 */
	private String cookie = null;

	private WebService() {
	}

	/**
	 * Reads the base address from a system property, so it can be changed without a rebuild, and
	 * falls back to the built-in default otherwise. Every request path is appended to this value.
	 */
	private String getBaseUrl() {
		return System.getProperty("bicyclexa.baseUrl", "https://app.bikeservice.example:8090/xbike/App");
	}

	/**
	 * Creates the single instance on the first call and returns that same object afterwards.
	 */
	public static WebService getInstance() {
		if (instance == null) {
			instance = new WebService();
			AppLogger.debug("New webService to INSTANCE");
		}
		return instance;
	}

	/**
	 * Pads the password's default-charset bytes with zeros up to a multiple of 8, passes the
	 * padded buffer through TeaCipher.crypt, and returns the output as hex. For example, 5 bytes
	 * pad to 8 and give 16 hex characters, while 9 bytes pad to 16 and give 32.
	 */
	private static String encryptPassword(String password) {
		byte[] raw = password.getBytes();
		// Rounds the length up to the next multiple of 8 (for example (9 + 7) / 8 * 8 = 16). An
		// exact multiple stays the same, and an empty password gives 0.
		int len = (raw.length + 7) / 8 * 8;
		char ch = 'e';
		byte[] src = new byte[len];
		// The rest of src stays zero, so the trailing padding bytes are all zeros.
		System.arraycopy(raw, 0, src, 0, raw.length);
		byte[] dst = new byte[len];
		byte[] crtData = "".getBytes();
		TeaCipher.crypt(src, 0, len, dst, 0, crtData, ch);
		return ByteStrings.toHexString(dst, 0, len);
	}

	/**
	 * Every request body starts with the token current at the moment it is built. requestAsync
	 * rewrites this key when it retries after a session refresh.
	 */
	private JSONObject newParams() throws JSONException {
		JSONObject body = new OrderedJsonObject();
		body.put("token", token);
		return body;
	}

	/**
	 * SignUtil.addSign works on the body as it stands, so sign must run after every field,
	 * including the device fields, has been added.
	 */
	private void sign(JSONObject params) {
		SignUtil.addSign(params);
	}

	/**
	 * Treats a missing respcode as a failure. The JSONException is caught here and false is
	 * returned.
	 */
	private boolean isSuccess(JSONObject json) {
		try {
			String respcode = json.getString("respcode");
			return TextUtils.equals(respcode, "0000");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Serves only as a factory. createClient returns a separate DefaultHttpClient that carries the
	 * timeouts, and the TimeoutHttpClient instance itself is never used to send requests.
	 */
	public class TimeoutHttpClient extends DefaultHttpClient {

		/**
		 * 创建自定义超时的httpclient
		 * 
		 * @param connTimeout
		 *            设置连接超时，单位：毫秒（ms），例如："5000" (5秒)
		 * @param soTimeout
		 *            设置响应超时，单位：毫秒（ms），例如："5000" (5秒)
		 */
		public DefaultHttpClient createClient(int connTimeout, int soTimeout) {
			// The connection timeout bounds how long establishing the connection may take. The
			// socket timeout bounds the wait between bytes of the response, and running out of it
			// raises SocketTimeoutException.
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connTimeout);
			HttpConnectionParams.setSoTimeout(params, soTimeout);

			return new DefaultHttpClient(params);
		}
	}

	/**
	 * Builds and executes one POST with the JSON body and the saved cookie. A new client with 7000
	 * ms connect and read timeouts is made for each call, so no connection state is kept between
	 * requests. Exceptions go back to requestSigned.
	 */
	private HttpResponse sendPost(String path, JSONObject body)
			throws ClientProtocolException, IOException {
		// 初始化Post请求
		String uri = getBaseUrl() + path;
		HttpPost httpPost = new HttpPost(uri);
		// The cookie is attached before the headers are added, so whatever session cookie a
		// previous reply set is sent with this request.
		attachCookie(httpPost);

		// 添加Http请求头
		httpPost.addHeader("Authorization", "your token");
		httpPost.addHeader("Content-Type", "application/json");
		httpPost.addHeader("User-Agent", "imgfornote");

		Log.i("WebService", "uri:" + uri);

		// 添加post数据(也可以为Json,xml对应的改content-type即可)
		StringEntity entity = new StringEntity(body.toString(), "UTF-8");
		// The body is encoded as UTF-8, so non-ASCII field values, such as names, reach the server
		// intact.
		httpPost.setEntity(entity);

		// TimeoutHttpClient:自定义httpclient超时时间
		TimeoutHttpClient client = new TimeoutHttpClient();
		// Both limits are 7000 ms. A timeout surfaces as SocketTimeoutException, which
		// requestSigned handles on its own.
		DefaultHttpClient httpClient = client.createClient(7000, 7000);
		return httpClient.execute(httpPost);
	}

	/**
	 * Adds the header only when a cookie has been captured. Before the first Set-Cookie reply,
	 * requests go out without one.
	 */
	private void attachCookie(HttpPost httpPost) {
		if (!TextUtils.isEmpty(cookie)) {
			httpPost.setHeader("Cookie", cookie);
		}
	}

	/**
	 * Keeps only the first cookie ever received. Once cookie is non-null, later Set-Cookie headers
	 * are ignored for the lifetime of the singleton.
	 */
	private void saveCookie(HttpResponse response) {
		if (cookie != null) {
			return;
		}
		// Only the first Set-Cookie header of the response is read, and any others are ignored.
		Header header = response.getFirstHeader("Set-Cookie");
		if (header != null) {
			String value = header.getValue();
			if (TextUtils.isEmpty(cookie)) {
				cookie = value;
			}
		}
	}

	/**
	 * Runs one request on the calling thread and returns the parsed reply, or null on a transport
	 * failure or a failed signature check. errorMessage is set on each failure path, and the body
	 * passed in is changed in place by the added device fields and the sign.
	 */
	private JSONObject requestSigned(String path, JSONObject body) {
		// Clears the previous call's message, so errorMessage afterwards describes only this
		// request.
		errorMessage = null;
		JSONObject json = null;
		try {
			AppLogger.debug(path + " " + body.toString());
			// The device fields are added before signing so that they are covered by the
			// signature.
			body.put("device_os", deviceOs);
			body.put("device_info", deviceInfo);
			body.put("device_imei", deviceImei);
			body.put("appver", appVersion);
			// Signs the body after all fields are present. The sign key stays in the body, which
			// is why requestAsync removes it before resending.
			sign(body);

			AppLogger.debug(body.toString());

			// Stays null when the first attempt fails with a protocol or I/O error, and the null
			// check below then ends the call.
			HttpResponse response = null;
			try {
				response = sendPost(path, body);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				errorMessage = "";
			} catch (SocketTimeoutException e) {
				// The catch for SocketTimeoutException must come before the IOException catch
				// because it is a subclass. The first timeout sets useAltHost and resends once,
				// and a failure of that resend falls to the outer IOException handler.
				if (!useAltHost) {
					useAltHost = true;
					response = sendPost(path, body);
				} else {
					errorMessage = "";
				}
			} catch (IOException e) {
				errorMessage = "";
				e.printStackTrace();
			}

			// No response means one of the catches above already set errorMessage, so the caller
			// only needs to see null.
			if (response == null) {
				return null;
			}

			// Any status other than 200 ends the call before the cookie is stored or the body is
			// read. json is still null here.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				errorMessage = "";
				return json;
			}

			// The cookie is captured only from successful 200 replies.
			saveCookie(response);

			// Reads the whole body as a string once. The same raw text is used both to parse the
			// JSON and to verify the signature.
			String repstr = EntityUtils.toString(response.getEntity());
			AppLogger.debug(repstr);
			json = new JSONObject(repstr);

			// Checks the sign value in the reply against the raw body text, and rejects the reply
			// with a null result when they do not match.
			boolean sign_ok = SignUtil.checkSign(repstr, json.getString("sign"));
			if (!sign_ok) {
				Log.i("WebService", "");
				errorMessage = "";
				return null;
			}

			return json;
		} catch (JSONException e) {
			e.printStackTrace();
			errorMessage = "";
		} catch (ParseException e) {
			e.printStackTrace();
			errorMessage = "";
		} catch (IOException e) {
			e.printStackTrace();
			errorMessage = "";
		}
		// Reached only through the catch blocks. Its value is whatever json held when the
		// exception was thrown.
		return json;
	}

	/**
	 * Runs requestSigned on a new thread and reports the outcome through the handler. Both
	 * callbacks run on that worker thread, not the caller's. If there is no handler, nothing is
	 * sent at all.
	 */
	private void requestAsync(final String uri, final JSONObject body,
			final ResponseHandler handler) {
		if (handler == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop runs while pass <= retry. retry starts at 0 and rises at most to 1, so
				// the request is sent at most twice: the original and one resend after a session
				// refresh.
				int retry = 0;
				for (int pass = 0; pass <= retry; pass++) {
					try {
						// The same body object is reused on each pass, so fields added by
						// requestSigned on the first pass are still there on the second.
						JSONObject rep = requestSigned(uri, body);
						if (rep == null) {
							handler.onFailure(-1, errorMessage);
							return;
						}

						// A reply without respcode throws JSONException, which is reported as
						// onFailure(-2, ...).
						String respcode = rep.getString("respcode");
						// Success passes the data field, or null when it is absent, together with
						// the whole reply as extra. Some handlers read extra for fields outside
						// data.
						if (respcode.equalsIgnoreCase("0000")) {
							if (rep.has("data"))
								handler.onResponse(rep.get("data"), rep);
							else
								handler.onResponse(null, rep);
							return;
						}

						// refresh session
						if (respcode.equalsIgnoreCase("5000")
								&& !uri.contains("ByToken") && refreshSession()
								&& retry < 1) {
							// The conditions are checked left to right. refreshSession, a blocking
							// request, runs only for code 5000 on paths not containing "ByToken",
							// and it runs before retry < 1 is tested.
							++retry;
							// The refreshed token is written into the existing body, replacing the
							// stale one that newParams copied in.
							body.put("token", token);
							// Removes the old signature so the resend is signed again, with the
							// new token, by requestSigned.
							body.remove("sign");
							continue;
						}

						// Any other code, or a 5000 that could not be refreshed, is reported with
						// the server's respcode parsed as an int and its respdesc.
						handler.onFailure(Integer.parseInt(respcode),
								rep.getString("respdesc"));
					} catch (JSONException e) {
						e.printStackTrace();
						handler.onFailure(-2, "");
					}
				}
			}
		}).start();
	}

	/**
	 * An inner abstract class tied to the WebService instance. Each operation supplies an
	 * anonymous subclass that turns the raw data into a model object and forwards the result to a
	 * ResultCallback.
	 */
	public abstract class ResponseHandler {
		public abstract void onResponse(Object data, Object extra);

		public abstract void onFailure(int errorCode, String errorMessage);
	}

	/**
	 * Every method has an empty body, so callers override only the callbacks they need. onSuccess
	 * carries single results, and onResult carries a list or value plus extra information such as
	 * page data or the next message id.
	 */
	public static class ResultCallback {
		/**
		 * 收到服务器的应答
		 */
		public void onSuccess(Object result) {
		}

		/**
		 * Used by operations that return two values, such as the record queries (a list and a
		 * PageInfo) and getMessages (notices and the next id).
		 */
		public void onResult(Object main, Object extra) {
		}

		/**
		 * 出现错误
		 */
		public void onError(int errorCode, String errorMessage) {
		}
	}

	/**
	 * Logs in with a phone number and verification code. On success it stores the reply's token,
	 * loads the account details and only then calls onSuccess with the user.
	 */
	public void loginByCode(String phone, String code, final ResultCallback callback) {
		try {
			JSONObject body = newParams();
			body.put("mobile_phone", phone);
			body.put("verify_code", code);

			requestAsync("/login", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					try {
						// data is cast straight to JSONObject. If fromJson returns null, the
						// caller gets error -2; a JSON failure gives -1.
						UserInfo user = UserInfo.fromJson((JSONObject) data);
						if (user != null) {
							// The token must be stored before updateAccountInfo, because that call
							// builds its body with newParams and so needs the new token.
							token = ((JSONObject) data).getString("token");
							// Blocks the worker thread on a second request to fill in the account.
							// Its return value is ignored, so a failed account lookup still ends
							// in onSuccess.
							updateAccountInfo(user, 0);
							if (callback != null) {
								callback.onSuccess(user);
							}
						} else {
							if (callback != null) {
								callback.onError(-2, "");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * Follows the same flow as loginByCode, but the password is sent through encryptPassword
	 * rather than as entered.
	 */
	public void loginByPassword(final String phone, final String password,
			final ResultCallback callback) {
		try {
			JSONObject body = newParams();
			body.put("mobile_phone", phone);
			// encryptPassword needs a non-null password. Here it runs before the request is
			// queued, on the caller's thread.
			body.put("password", encryptPassword(password));

			requestAsync("", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					try {
						UserInfo user = UserInfo.fromJson((JSONObject) data);
						if (user != null) {
							token = ((JSONObject) data).getString("token");
							updateAccountInfo(user, 0);
							if (callback != null) {
								callback.onSuccess(user);
							}
						} else {
							if (callback != null) {
								callback.onError(-2, "");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * Sends a logout for the given user id. The token field is left unchanged, so later bodies
	 * still carry it.
	 */
	public void logout(int userId, final ResultCallback callback) {
		try {
			JSONObject body = newParams();
			body.put("user_id", userId);

			requestAsync("/logout", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					callback.onSuccess(null);
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * Sends the card id and the given flag value to the lost-card endpoint and reports success
	 * with a null result.
	 */
	public void reportLostCard(final int userId, final String cardId, int lostFlag,
			final ResultCallback callback) {
		try {
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("card_id", cardId);
			// The flag is sent under the key "flat", exactly as written here.
			body.put("flat", lostFlag);

			requestAsync("/lost_card", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					callback.onSuccess(null);
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					callback.onError(errorCode, errorMessage);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 充值
	 * 
	 * @param userId
	 * @param amount
	 * @param callback
	 */
	public void recharge(int userId, int amount, final ResultCallback callback) {
		try {
			// Sends a recharge amount for the user and passes the reply's data, which may be null,
			// to onSuccess without converting it.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("amount", amount);

			requestAsync("", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(data);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 余额支付
	 * 
	 * @param userId
	 * @param orderNo
	 * @param amount
	 * @param callback
	 */
	public void payOrder(int userId, String orderNo, int amount,
			final ResultCallback callback) {
		try {
			// Pays an order identified by orderNo with the given amount and returns the raw data
			// object on success.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("order_no", orderNo);
			body.put("amount", amount);

			requestAsync("", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(data);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 查询订单
	 * 
	 * @param userId
	 * @param orderNo
	 * @param callback
	 */
	public void queryOrder(int userId, String orderNo,
			final ResultCallback callback) {
		try {
			// Looks up one order and converts the reply into a PayOrder. A parse failure or a null
			// order is reported as onError(-1, ...) rather than success.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("order_no", orderNo);

			requestAsync("/query_order", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					PayOrder order = null;
					try {
						order = PayOrder.fromJson((JSONObject) data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (callback != null) {
						if (order != null) {
							callback.onSuccess(order);
						} else {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * ykt 充值
	 * 
	 * @param userId
	 * @param callback
	 */
	public void rechargeByYkt(int userId, final ResultCallback callback) {
		try {
			// Sends only the user id. The reply's data is passed on as it arrives.
			JSONObject body = newParams();
			body.put("user_id", userId);

			requestAsync("/yktrecharge", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(data);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * ykt 注册
	 * 
	 * @param mobileNo
	 * @param verifyCode
	 * @param password
	 * @param callback
	 */
	public void registerByYkt(String mobileNo, String verifyCode,
			String password, final ResultCallback callback) {
		try {
			// Registers with a phone number, verification code and encrypted password. On success
			// it behaves like a login: it stores the token, loads the account and calls onSuccess
			// with the user.
			JSONObject body = newParams();
			body.put("mobile_phone", mobileNo);
			body.put("verify_code", verifyCode);
			body.put("password", encryptPassword(password));

			requestAsync("/registerbyykt", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					try {
						UserInfo user = UserInfo.fromJson((JSONObject) data);
						if (user != null) {
							token = ((JSONObject) data).getString("token");
							updateAccountInfo(user, 0);
							if (callback != null) {
								callback.onSuccess(user);
							}
						} else {
							if (callback != null) {
								callback.onError(-2, "");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 发送获取验证码
	 * 
	 * @param phoneNo
	 * @param callback
	 */
	public void sendVerifyCode(String phoneNo, String verifyCode, int type,
			final ResultCallback callback) {
		try {
			// Asks the server to send a code to phoneNo. The verifyCode argument, a fixed area
			// code and the caller's type are sent along with it.
			JSONObject body = newParams();
			body.put("mobile_phone", phoneNo);
			body.put("verify_code", verifyCode);
			body.put("area_code", "86");
			body.put("type", type);

			requestAsync("/send_code", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(null);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * Must be called before requests whose appver field should be filled. requestSigned reads the
	 * field each time it is called.
	 */
	public void setAppVersion(String ver) {
		appVersion = ver;
	}

	/**
	 * 解绑定
	 * 
	 * @param userId
	 * @param cardId
	 * @param callback
	 */
	public void unbindCard(final int userId, final String cardId,
			final ResultCallback callback) {
		try {
			// Unbinds cardId from the user and reports success with a null result.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("card_id", cardId);

			requestAsync("/unbond_card", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					callback.onSuccess(null);
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					callback.onError(errorCode, errorMessage);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 获取个人账户信息
	 * 
	 * @throws JSONException
	 */
	public Object updateAccountInfo(UserInfo user, int isUpdateCard)
			throws JSONException {
		// Runs synchronously on the calling thread, so it must not be called from the Android main
		// thread. It returns null after updating user from the reply's data, and returns the reply
		// itself when respcode is not "0000".
		JSONObject body = newParams();
		body.put("user_id", user.userId);
		body.put("", isUpdateCard);
		JSONObject json = requestSigned("/account_info", body);
		// A null reply is also returned as is, so a null result covers both success and a
		// transport failure.
		if (json == null
				|| !json.getString("respcode").equalsIgnoreCase("0000")) {
			return json;
		}

		// Only the data object is passed to user.updateAccount, which changes the caller's
		// UserInfo in place.
		json = json.getJSONObject("data");
		user.updateAccount(json);
		return null;
	}

	/**
	 * 重新获取个人账户信息
	 * 
	 * @param user
	 * @param isUpdateCard
	 * @param callback
	 */
	public void refreshAccountInfo(final UserInfo user, int isUpdateCard,
			final ResultCallback callback) {
		// Without a callback, the lookup runs synchronously on the caller's thread through
		// updateAccountInfo. With a callback, it runs asynchronously and onSuccess receives the
		// same user object after it has been updated.
		try {
			if (callback == null) {
				updateAccountInfo(user, isUpdateCard);
			} else {
				JSONObject body = newParams();
				body.put("user_id", user.userId);
				body.put("", isUpdateCard);
				requestAsync("/account_info", body, new ResponseHandler() {
					@Override
					public void onResponse(Object data, Object extra) {
						try {
							// The user captured from the caller is updated in place before
							// onSuccess receives that same instance.
							user.updateAccount((JSONObject) data);
							callback.onSuccess(user);
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onError(-1, "");
						}
					}

					@Override
					public void onFailure(int errorCode, String errorMessage) {
						callback.onError(errorCode, errorMessage);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 实名认证
	 * 
	 * @param userId
	 * @param certNo
	 * @param certName
	 * @param invateCode
	 * @param mobileNo
	 * @param callback
	 */
	public void certificate(final int userId, String certNo, String certName,
			String invateCode, String mobileNo, final ResultCallback callback) {
		// Submits the name, id number, phone and invite code for verification, and reports success
		// with a null result.
		try {
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("cerd_name", certName);
			body.put("cerd_no", certNo);
			body.put("", invateCode);
			body.put("mobile_phone", mobileNo);

			requestAsync("/certificate", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					callback.onSuccess(null);
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					callback.onError(errorCode, errorMessage);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * Queries the user's deposit and passes the raw data to onSuccess.
	 */
	public void queryDeposit(int userId, final ResultCallback callback) {
		try {
			JSONObject body = newParams();
			body.put("user_id", userId);

			requestAsync("", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(data);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 创建订单
	 * 
	 * @param userId
	 * @param type
	 * @param amount
	 * @param callback
	 */
	public void createOrder(final int userId, int type, int amount,
			final ResultCallback callback) {
		try {
			// Creates an order of the given type and amount and returns it as a PayOrder. A JSON
			// error leaves order null, which is reported as onError(-1, ...).
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("type", type);
			body.put("amount", amount);

			requestAsync("/create_order", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					PayOrder order = null;
					try {
						order = PayOrder.fromJson((JSONObject) data);
						// Stores the caller's userId in the order's sequence field, because the
						// reply is not read for it.
						order.sequence = userId;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (callback != null) {
						if (order != null) {
							callback.onSuccess(order);
						} else {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 检查更新
	 * 
	 * @param callback
	 */
	public void checkAppVersion(final ResultCallback callback) {
		try {
			// The body contains only the token and, once requestSigned runs, the device fields,
			// including appver.
			JSONObject body = newParams();
			requestAsync("/appver", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(data);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 绑定卡
	 * 
	 * @param userId
	 * @param cardId
	 * @param certNo
	 * @param certName
	 * @param callback
	 */
	public void bindCard(final int userId, final String cardId,
			final String certNo, String certName, final ResultCallback callback) {
		try {
			// Binds cardId to the user along with the certificate name and number, and reports
			// success with a null result.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("card_id", cardId);
			body.put("cerd_name", certName);
			body.put("cerd_no", certNo);

			requestAsync("/bond_card", body, new ResponseHandler() {

				@Override
				public void onResponse(Object data, Object extra) {
					callback.onSuccess(null);
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					callback.onError(errorCode, errorMessage);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 激活
	 * 
	 * @param userId
	 * @param rentRecord
	 * @param callback
	 */
	public void activeBuy(final int userId, RentRecord rentRecord,
			final ResultCallback callback) {
		try {
			// rentRecord must be non-null, because its bike number and rent id are read while the
			// body is being built.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("bike_no", rentRecord.bikeNo);
			body.put("rent_id", rentRecord.rentId);

			requestAsync("/active_buy", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(null);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	public void changePassword(String mobileNo, String verifyCode,
			String newPwd, final ResultCallback callback) {
		try {
			// Resets the password using a verification code. The new password goes through the
			// same encryptPassword step as login.
			JSONObject body = newParams();
			body.put("mobile_phone", mobileNo);
			body.put("verify_code", verifyCode);
			body.put("password", encryptPassword(newPwd));

			requestAsync("/change_password", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(null);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 退押金
	 * 
	 * @param userId
	 * @param callback
	 */
	public void returnDeposit(int userId, final ResultCallback callback) {
		try {
			// Asks for the deposit to be returned and reports success with a null result.
			JSONObject body = newParams();
			body.put("user_id", userId);

			requestAsync("/return_deposit", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(null);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 日志
	 * 
	 * @param user
	 * @param pathname
	 */
	public String uploadLog(UserInfo user, String pathname) {
		// Runs synchronously and is not signed. It uses a plain DefaultHttpClient with default
		// timeouts and no session cookie. It returns null on success, the server's respdesc for a
		// non-"0000" code, and an empty string for any other failure.
		HttpClient client = new DefaultHttpClient();
		// The upload address depends on useAltHost, which requestSigned sets after a timeout. Both
		// choices can be overridden through system properties.
		String uri = useAltHost ? System.getProperty("bicyclexa.altHost", "https://203.0.113.10:8090")
				: System.getProperty("bicyclexa.uploadUrl", "https://manager.bikeservice.example:8090/xbikelog/AppLog/uploadlog");
		HttpPost httpPost = new HttpPost(uri);
		MultipartEntity mpEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			// The description part carries the client time, the device fields and the user's
			// mobile number, so user must be non-null.
			JSONObject desc = new JSONObject();
			desc.put("client_time", DateUtils.now());
			desc.put("device_os", deviceOs);
			desc.put("device_info", deviceInfo);
			desc.put("device_imei", deviceImei);
			desc.put("mobile_phone", user.mobile);
			mpEntity.addPart("desc", new StringBody(desc.toString()));

			// If building the file part throws, a short text part is sent under "file" instead, so
			// the upload still carries a part with that name.
			try {
				mpEntity.addPart("file", new FileBody(new File(pathname)));
			} catch (Exception e) {
				mpEntity.addPart("file", new StringBody("image error"));
			}

			httpPost.setEntity(mpEntity);
			HttpResponse response = client.execute(httpPost);
			// A status other than 200 skips parsing and falls through to the empty-string return.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String repstr = EntityUtils.toString(response.getEntity());
				Log.i("WebService", repstr);

				JSONObject json = new JSONObject(repstr);
				String respcode = json.getString("respcode");
				// null means success here, so callers must treat any non-null string, including an
				// empty one, as failure.
				if (respcode.equalsIgnoreCase("0000")) {
					return null;
				}

				return json.getString("respdesc");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 上报租车结果
	 * 
	 * @param order
	 * @param callback
	 */
	public void reportRentResult(final RentOrder order,
			final ResultCallback callback) {
		try {
			// Reports the outcome of a rental using the order's fields under the keys shown.
			// Success carries a null result.
			JSONObject body = newParams();
			body.put("rent_id", order.rentId);
			body.put("user_id", order.rentState);
			body.put("bike_no", order.bikeNo);
			body.put("trade_type", order.tradeType);
			body.put("rent_time", order.rentTime);
			body.put("rent_time_2000", order.rentTimeCompact);
			body.put("result", order.payState);
			body.put("point_no", order.payCode);
			body.put("pier_no", order.statusCode);
			requestAsync("/rent_bike_result", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(null);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 推送
	 * 
	 * @param userId
	 * @param clientId
	 * @param callback
	 */
	public void updateGetuiToken(final int userId, final String clientId,
			final ResultCallback callback) {
		try {
			// Sends the push client id for the user, and reports success with a null result.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("getui_token", clientId);
			requestAsync("/update_getui_token", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(null);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	public void returnBikeResult(int userId, String billingNo,
			String pointNo, String pierNo, String returnTime,
			final ResultCallback callback) {
		try {
			// Reports a bike return with point, pier and time. The billingNo argument is sent as
			// bike_no, and the raw data is passed on.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("bike_no", billingNo);
			body.put("return_time", returnTime);
			body.put("point_no", pointNo);
			body.put("pier_no", pierNo);
			requestAsync("/return_bike_result", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(data);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 锁车
	 * 
	 * @param userId
	 * @param billingNo
	 * @param mac
	 * @param status
	 * @param callback
	 */
	public void lockBike(int userId, String billingNo, String mac,
			int status, final ResultCallback callback) {
		try {
			// Sends the mac argument under trade_time and status under trade_type, exactly as
			// mapped here, and returns the raw data.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("bike_no", billingNo);
			body.put("trade_time", mac);
			body.put("trade_type", status);
			requestAsync("/locktemp_bike", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					if (callback != null) {
						callback.onSuccess(data);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 获取消息
	 * 
	 * @param userId
	 * @param latestId
	 * @param callback
	 */
	public void getMessages(int userId, int latestId, final ResultCallback callback) {
		// Fetches messages newer than latestId and delivers them through onResult(notices,
		// nextId). notices is null when the reply has no data, and nextId defaults to 0.
		try {
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("last_message_id", latestId);

			requestAsync("/message_record", body, new ResponseHandler() {
				@Override
				public void onResponse(Object main, Object extra) {
					// The next id is read first from the whole reply and then from data, so a
					// value in data wins. For example, 10 at the top level and 12 in data gives
					// 12.
					int nextId = 0;
					ArrayList<Notice> notices = null;
					try {
						// extra is the whole reply that requestAsync passes along with data.
						JSONObject nObj = (JSONObject) extra;
						if (nObj.has("last_message_id")) {
							nextId = nObj.getInt("last_message_id");
						}

						JSONObject json = (JSONObject) main;
						if (json != null) {
							if (json.has("last_message_id")) {
								nextId = json.getInt("last_message_id");
							}

							// A JSON error part way through the table leaves a partly filled list,
							// and onResult is still called with it.
							JSONArray array = json.getJSONArray("table");
							notices = new ArrayList<Notice>();
							for (int i = 0; i < array.length(); i++) {
								notices.add(Notice.fromJson(array.getJSONObject(i)));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (callback != null) {
						callback.onResult(notices, nextId);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 获取自行车点信息
	 * 
	 * @param userId
	 * @param keyWord
	 * @param longitude
	 * @param latitude
	 * @param mode
	 */
	public void searchTerminal(String userId, String keyWord,
			Float longitude, Float latitude, int range, int mode,
			final ResultCallback callback) {
		try {
			// Searches stations near a position. The keyword is added only when it is non-empty,
			// and longitude and latitude are passed to JSONObject as boxed values.
			JSONObject body = newParams();
			body.put("user_id", userId);
			if (!StringUtil.isEmpty(keyWord))
				body.put("keyword", keyWord);
			body.put("longitude", longitude);
			body.put("latitude", latitude);
			body.put("position_range", range);
			body.put("sort", mode);

			requestAsync("/search_terminal", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					JSONArray array = (JSONArray) data;
					List<Terminal> list = new ArrayList<Terminal>();
					for (int i = 0; i < array.length(); i++) {
						// Each entry is parsed on its own, so a bad entry is skipped with a
						// printed stack trace and the rest still reach onSuccess.
						try {
							list.add(Terminal.fromJson(array.getJSONObject(i)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (callback != null) {
						callback.onSuccess(list);
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 获取消费记录
	 * 
	 * @param userId
	 * @param cardId
	 * @param days
	 * @param tradeType
	 * @param pageNo
	 * @param pageSize
	 * @param callback
	 */
	public void getCardTradeRecords(String userId, String cardId, int days,
			int tradeType, int pageNo, int pageSize,
			final ResultCallback callback) {
		try {
			// Pages through card transactions. The whole list fails with onError(-1, ...) if any
			// row or the page info does not parse.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("card_id", cardId);
			body.put("duration", days);
			body.put("trade_type", tradeType);
			body.put("page_num", pageNo);
			body.put("page_size", pageSize);
			requestAsync("/card_trade_record", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					// data is cast to JSONObject. Its "table" array holds the rows, and the same
					// object supplies the page fields for PageInfo.
					JSONObject dObj = (JSONObject) data;
					try {
						JSONArray array = dObj.getJSONArray("table");
						List<RentRecord> list = new ArrayList<RentRecord>();
						for (int i = 0; i < array.length(); i++) {
							list.add(RentRecord.fromJson(array.getJSONObject(i)));
						}

						if (callback != null) {
							PageInfo pageInfo = PageInfo.fromJson(dObj);
							callback.onResult(list, pageInfo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 获取余额记录
	 * 
	 * @param userId
	 * @param pageNo
	 * @param pageSize
	 * @param callback
	 */
	public void getBalanceRecords(String userId, int pageNo, int pageSize,
			final ResultCallback callback) {
		try {
			// Pages through balance changes as TradeRecord rows, with the same all-or-nothing
			// parsing as the card records.
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("page_num", pageNo);
			body.put("page_size", pageSize);
			requestAsync("/balance_record", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					JSONObject dObj = (JSONObject) data;
					try {
						JSONArray array = dObj.getJSONArray("table");
						List<TradeRecord> list = new ArrayList<TradeRecord>();
						for (int i = 0; i < array.length(); i++) {
							list.add(TradeRecord.fromJson(array.getJSONObject(i)));
						}

						if (callback != null) {
							PageInfo pageInfo = PageInfo.fromJson(dObj);
							callback.onResult(list, pageInfo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 获取交易记录
	 * 
	 * @param userId
	 * @param days
	 * @param tradeType
	 * @param pageNo
	 * @param pageSize
	 * @param callback
	 */
	public void getTradeRecords(String userId, int days, int tradeType,
			int pageNo, int pageSize, final ResultCallback callback) {
		try {
			// Pages through trade records filtered by duration and type. Rows are parsed as
			// RentRecord, and one bad row turns the whole result into onError(-1, ...).
			JSONObject body = newParams();
			body.put("user_id", userId);
			body.put("duration", days);
			body.put("trade_type", tradeType);
			body.put("page_num", pageNo);
			body.put("page_size", pageSize);
			requestAsync("/trade_record", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					JSONObject dObj = (JSONObject) data;
					try {
						JSONArray array = dObj.getJSONArray("table");
						List<RentRecord> list = new ArrayList<RentRecord>();
						for (int i = 0; i < array.length(); i++) {
							list.add(RentRecord.fromJson(array.getJSONObject(i)));
						}
						if (callback != null) {
							PageInfo pageInfo = PageInfo.fromJson(dObj);
							callback.onResult(list, pageInfo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 租车
	 * 
	 * @param userId
	 * @param billingNo
	 * @param bluetoothMac
	 * @param callback
	 */
	public void rentBike(int userId, String billingNo, String bluetoothMac,
			final ResultCallback callback) {
		try {
			// Rents a bike either by its number or, when no number is given, by its Bluetooth MAC
			// address. The choice of field also picks the endpoint.
			JSONObject body = newParams();

			body.put("user_id", userId);
			// An empty or missing billing number selects the MAC path. In that case mac is sent
			// even if bluetoothMac is itself empty.
			boolean hasBillingNo = !StringUtil.isEmpty(billingNo);
			if (hasBillingNo)
				body.put("bike_no", billingNo);
			else
				body.put("mac", bluetoothMac);

			requestAsync(hasBillingNo ? "/rent_bike" : "/rent_mac", body,
					new ResponseHandler() {
						@Override
						public void onResponse(Object data, Object extra) {
							if (callback != null) {
								callback.onSuccess(data);
							}
						}

						@Override
						public void onFailure(int errorCode, String errorMessage) {
							if (callback != null) {
								callback.onError(errorCode, errorMessage);
							}
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 刷新用户登录
	 * 
	 * @param userId
	 * @param userToken
	 * @param callback
	 */
	public void refreshLogin(int userId, String userToken, final ResultCallback callback) {
		try {
			// Logs in again with a stored token. On success it saves the new token and the user
			// id, which refreshSession later depends on, and loads the account before calling
			// onSuccess.
			JSONObject body = newParams();
			body.put("user_id", userId);
			// Replaces the token that newParams copied in with the caller's stored token.
			body.put("token", userToken);
			body.put("getui_token", "");

			requestAsync("/refresh_login", body, new ResponseHandler() {
				@Override
				public void onResponse(Object data, Object extra) {
					try {
						UserInfo user = UserInfo
								.fromJson((JSONObject) data);
						if (user != null) {
							token = ((JSONObject) data).getString("token");
							// The only place in this code where the userId field is set.
							// refreshSession sends 0 until this has run.
							WebService.this.userId = user.userId;
							// Runs with the token just saved, so the account request is made under
							// the new session.
							updateAccountInfo(user, 0);
							if (callback != null) {
								callback.onSuccess(user);
							}
						} else {
							if (callback != null) {
								callback.onError(-2, "");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onError(-1, "");
						}
					}
				}

				@Override
				public void onFailure(int errorCode, String errorMessage) {
					if (callback != null) {
						callback.onError(errorCode, errorMessage);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onError(-2, "");
			}
		}
	}

	/**
	 * 刷新因失效退出登录
	 */
	public boolean refreshSession() {
		// Called synchronously from requestAsync's worker thread when a reply has code 5000. It
		// returns true only when the refresh reply is "0000" and its data parses to a user, and in
		// that case it also replaces token.
		boolean ok = false;
		try {
			JSONObject body = newParams();
			body.put("user_id", userId);
			// Sends the current token and userId fields, so it depends on an earlier login having
			// set them.
			body.put("token", token);
			body.put("getui_token", "");

			// Calls requestSigned directly rather than requestAsync, so a 5000 reply here does not
			// trigger another refresh.
			JSONObject json = requestSigned("/refresh_login", body);
			if (json == null) {
				return ok;
			}

			String respcode = json.getString("respcode");
			if (respcode.equalsIgnoreCase("0000")) {
				// Reads data without a has check. A missing data field throws JSONException and
				// the method returns false.
				json = json.getJSONObject("data");
				UserInfo user = UserInfo.fromJson(json);
				if (user != null) {
					// Only the token is kept. The parsed UserInfo is used only to confirm that the
					// reply holds a user.
					token = json.getString("token");
					ok = true;
				}
			}
		} catch (JSONException e) {
			// Any other Throwable is also caught below, so callers see only true or false.
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure also counts as a failed refresh
		}
		return ok;
	}

	/**
	 * Blocks while it fetches payment order text for the order. It returns an empty string on a
	 * transport error, a non-"0000" code or a JSON error, and otherwise returns orderinfo from the
	 * top level of the reply, not from data.
	 */
	public String getAlipayOrderInfo(int user_id, String order_id) {
		String orderinfo = "";
		try {
			JSONObject body = newParams();
			body.put("user_id", user_id);
			body.put("order_no", order_id);
			JSONObject response = requestSigned("/alipay_request", body);
			if (response != null) {
				if (isSuccess(response)) {
					// orderinfo is read from the reply itself, so a successful reply without it
					// throws and leaves the empty default.
					orderinfo = response.getString("orderinfo");
				} else {
					Log.i("Umbrella", "getAlipayOrderInfo failed "
							+ response.getString("respdesc"));
				}
			} else {
				Log.i("Umbrella", "getAlipayOrderInfo failed 服务器错误");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderinfo;
	}
	
	/**
	 * 获取微信订单信息
	 * @param user_id
	 * @param order_id
	 */
	public String getWxpayOrderInfo(int user_id, String order_id) {
		// Works the same way as getAlipayOrderInfo but calls a different endpoint. It blocks,
		// returns an empty string on any failure and reads orderinfo from the top level.
		String orderinfo = "";
		try {
			JSONObject body = newParams();
			body.put("user_id", user_id);
			body.put("order_no", order_id);
			JSONObject response = requestSigned("/wxpay_request", body);
			if (response != null) {
				if (isSuccess(response)) {
					orderinfo = response.getString("orderinfo");
				} else {
					Log.i("WebService", "getWxpayOrderInfo failed "
							+ response.getString("respdesc"));
				}
			} else {
				Log.i("WebService", "getWxpayOrderInfo failed 服务器错误");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderinfo;
	}
	
	/**
	 * 获取fftpay的url
	 * @param user_id
	 * @param order_id
	 * @return  url
	 */
	public String buildFftpayUrl(int user_id, String order_id){
		// Only concatenates strings and sends no request. The values are appended as given,
		// without URL encoding.
		return getBaseUrl()+"/fftpay_request2?user_id="+user_id+"&order_no="+order_id;
	}
	
	/**
	 * 获取验证码
	 */
	public void getVerifyImage(final ResultCallback callback) {
		// Fetches an image from the server on its own thread, without signing or a JSON body, and
		// hands the decoded Bitmap to the callback on that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A plain DefaultHttpClient is used instead of sendPost, so the 7000 ms timeouts
				// do not apply here.
				HttpClient client = new DefaultHttpClient();
				String uri = getBaseUrl() + "/get_verifyimg";
				HttpPost httpPost = new HttpPost(uri);

				// Sends the saved cookie if there is one, so the image request joins the same
				// session as the signed requests.
				attachCookie(httpPost);

				// 添加Http请求头
				httpPost.addHeader("Authorization", "your token");
				httpPost.addHeader("Content-Type", "application/json");
				httpPost.addHeader("User-Agent", "imgfornote");

				try {
					HttpResponse response = client.execute(httpPost);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// If this is the first Set-Cookie received, it becomes the cookie that
						// sendPost attaches to every later request.
						saveCookie(response);

						// BitmapFactory.decodeStream returns null for data it cannot decode, so
						// onSuccess may receive null.
						Bitmap bitmap = BitmapFactory.decodeStream(response
								.getEntity().getContent());
						callback.onSuccess(bitmap);
					} else {
						callback.onError(-1, "");
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callback.onError(-1, "");
				} catch (IOException e) {
					e.printStackTrace();
					callback.onError(-1, "");
				}
			}
		}).start();
	}
}
