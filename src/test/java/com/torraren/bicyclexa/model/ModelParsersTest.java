/*
 * Tests the model classes' fromJson parsers, one test per class. Each test parses a small JSON
 * sample and checks how absent optional fields default and how some values are converted. It then
 * uses assertRequired to show that every listed key is mandatory. assertRequired removes one key
 * at a time from a fresh copy of the sample and expects the parser to throw JSONException.
 */
package com.torraren.bicyclexa.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.update.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParsersTest {

	/**
	 * Lets each model's static fromJson be passed as a method reference. Because the declared
	 * exception matches, a parser's JSONException reaches assertRequired's catch unchanged.
	 */
	interface Parser {
		Object parse(JSONObject json) throws JSONException;
	}

	private static void assertRequired(Parser parser, String json, String... keys) throws JSONException {
		for (String key : keys) {
			// Each key gets a fresh object, so exactly one key is missing per attempt and an
			// earlier removal cannot make a later parse fail for the wrong reason.
			JSONObject o = new JSONObject(json);
			o.remove(key);
			try {
				parser.parse(o);
				// fail throws AssertionError, which the JSONException catch below does not
				// swallow, so a parse that succeeds without the key ends the test as a failure.
				fail(key + " should be required");
			} catch (JSONException expected) {
			}
		}
	}

	@Test
	public void terminal() throws JSONException {
		// org.json's tokener accepts single-quoted strings. Longitude and latitude arrive as
		// strings here, yet the asserts below expect the same doubles as the literals.
		String json = "{'point_no':'61010001','name':'钟楼','longitude':'108.9534','latitude':'34.2657','status':1,'um_total':20,'um_available':8}";
		Terminal t = Terminal.fromJson(new JSONObject(json));
		assertEquals(108.9534, t.longitude, 0);
		assertEquals(34.2657, t.latitude, 0);
		assertNull(t.address);
		// All five absent integer fields must default to 0; their sum checks them in one assert.
		assertEquals(0, t.isOnline + t.bikeReceive + t.bikePiernum + t.bikeVirtual + t.type);
		assertRequired(Terminal::fromJson, json, "point_no", "name", "longitude", "latitude", "status", "um_total", "um_available");
	}

	@Test
	public void notice() throws JSONException {
		String json = "{'id':3,'title':'钟楼站点扩容','content':'www.bikeservice.example','send_time':'2024-03-05 07:08:09'}";
		Notice n = Notice.fromJson(new JSONObject(json));
		assertEquals(1, n.getType());
		assertEquals(DateUtils.parseDate("2024-03-05 07:08:09"), n.getSendTime());
		assertRequired(Notice::fromJson, json, "id", "title", "content", "send_time");
	}

	@Test
	public void rentRecord() throws JSONException {
		String json = "{'bike_no':'00010001','rent_id':7,'rent_time':'2024-03-05 07:08:09','trade_state':0,'fee':100,'is_exp':1}";
		RentRecord r = RentRecord.fromJson(new JSONObject(json));
		// trade_state 0 in the input must come out of the parser as 2.
		assertEquals(2, r.tradeState);
		assertNull(r.returnTime);
		assertNull(r.mac);
		assertEquals(0, r.tradeLength + r.payStatus + r.tempLockStatus);
		assertRequired(RentRecord::fromJson, json, "bike_no", "rent_id", "rent_time", "trade_state", "fee", "is_exp");
		// substring(1) drops the opening brace so that return_sys_time is spliced in as the first
		// key. Once it is present, return_time becomes required as well.
		assertRequired(RentRecord::fromJson, "{'return_sys_time':'2024-03-05 08:00:00'," + json.substring(1), "return_time");
	}

	@Test
	public void rentOrder() throws JSONException {
		String json = "{'rent_id':7,'mac':'C8:FD:19:00:00:01','bike_no':'00010001','rent_time':'2024-03-05 07:08:09','rent_time_2000':'20240305070809','trade_type':1}";
		RentOrder o = RentOrder.fromJson(new JSONObject(json));
		assertEquals(0, o.rentMode);
		assertNull(o.lockKey);
		assertEquals("000000", o.payCode);
		assertEquals("00", o.statusCode);
		// lock_key is read as hex, so "01AB" becomes the bytes 0x01 and 0xAB.
		assertArrayEquals(new byte[] { 0x01, (byte) 0xAB }, RentOrder.fromJson(new JSONObject(json).put("lock_key", "01AB")).lockKey);
		assertRequired(RentOrder::fromJson, json, "rent_id", "mac", "bike_no", "rent_time", "rent_time_2000", "trade_type");
	}

	@Test
	public void pageInfo() throws JSONException {
		String json = "{'page_num':2,'is_last_page':true}";
		assertTrue(PageInfo.fromJson(new JSONObject(json)).isLastPage);
		assertRequired(PageInfo::fromJson, json, "page_num", "is_last_page");
	}

	@Test
	public void payOrder() throws JSONException {
		String json = "{'order_no':'P1','create_time':'2024-03-05 07:08:09','type':0,'amount':30000}";
		assertEquals(0, PayOrder.fromJson(new JSONObject(json)).status);
		assertRequired(PayOrder::fromJson, json, "order_no", "create_time", "type", "amount");
		// With status 1 spliced in, pay_channel and pay_time become required, while the unpaid
		// sample above parses without them.
		assertRequired(PayOrder::fromJson, "{'status':1,'pay_channel':1,'pay_time':'2024-03-05 07:09:00'," + json.substring(1), "pay_channel", "pay_time");
	}

	@Test
	public void tradeRecord() throws JSONException {
		String json = "{'flag':7,'amount':100,'trade_time':'2024-03-05 07:08:09'}";
		assertEquals("租车消费", TradeRecord.fromJson(new JSONObject(json)).getTypeName());
		assertRequired(TradeRecord::fromJson, json, "flag", "amount", "trade_time");
	}

	@Test
	public void userInfo() throws JSONException {
		String json = "{'user_id':5,'token':'t','mobile':'13900000001','is_certificated':0,'category':0,'bike_status':0,'deposit_status':0,'lost_flag':0,'unregister_flag':0}";
		UserInfo u = UserInfo.fromJson(new JSONObject(json));
		assertTrue(u.isLoggedIn());
		assertEquals(0, u.balance);
		assertNull(u.cardId);
		assertNull(u.getuiToken);
		assertRequired(UserInfo::fromJson, json, "user_id", "token", "mobile", "is_certificated", "category", "bike_status", "deposit_status", "lost_flag", "unregister_flag");
	}
}
