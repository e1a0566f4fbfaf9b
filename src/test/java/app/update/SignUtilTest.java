/*
 * Pins SignUtil's signing. A request body gets a sign field that is the MD5 of its JSON text
 * followed by AppKeys.appKey. A reply is accepted only when the same digest, taken over its text
 * without the sign field, matches the given sign.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torraren.bicyclexa.model.AppKeys;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUtilTest {

	@Test
	public void addSignAppendsTheMd5OfTheBodyBeforeIt() throws Exception {
		// OrderedJsonObject keeps the insertion order, so the serialised text, and with it the
		// digest, is predictable; the sign is added as the last field.
		JSONObject body = new OrderedJsonObject().put("token", "t1").put("user_id", 7);
		String sign = Md5Util.md5("{\"token\":\"t1\",\"user_id\":7}" + AppKeys.appKey);
		assertEquals("{\"token\":\"t1\",\"user_id\":7,\"sign\":\"" + sign + "\"}", SignUtil.addSign(body).toString());
	}

	@Test
	public void signedBodyReadsBackThroughTheJsonGetters() throws Exception {
		JSONObject body = SignUtil.addSign(new OrderedJsonObject().put("user_id", 7));
		assertEquals(7, body.getInt("user_id"));
		assertTrue(body.has("sign"));
		body.remove("sign"); // as a retry after a session refresh signs the body again
		assertFalse(body.has("sign"));
	}

	@Test
	public void checkSignAcceptsOnlyAReplySignedAsTheServerSigns() {
		String text = "{\"respcode\":\"0000\",\"respdesc\":\"成功\",\"data\":{\"balance\":100}}";
		String sign = Md5Util.md5(text + AppKeys.appKey);
		// The reply is built the way the server builds it: the sign field is put in just before
		// the closing brace of the text that was hashed.
		String reply = text.substring(0, text.length() - 1) + ",\"sign\":\"" + sign + "\"}";
		assertTrue(SignUtil.checkSign(reply, sign));
		assertFalse(SignUtil.checkSign(reply.replace("100", "900"), sign));
		assertFalse(SignUtil.checkSign(reply, null));
		// The bare text carries no sign field and is refused, so checkSign needs the sign to be
		// inside the reply and not only passed in.
		assertFalse(SignUtil.checkSign(text, sign));
	}
}
