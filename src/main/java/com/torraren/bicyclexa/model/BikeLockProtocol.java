/*
 * Runs a three-step exchange with a lock over 18-byte frames. startAuth sends a random number and
 * the device id, a matching cid 0 reply brings a second authentication frame, and a cid 1 reply
 * with status 0 brings the command frame. Incoming bytes pass from onReceive through recvBuffer to
 * parseFrames, which finds a frame start, and then to processPdu, which checks length and CRC
 * before dispatching on the cid. Results and failures go to the AuthListener and frames go to the
 * Sender, so both should be set before startAuth. The command and password are read when the cid 1
 * reply arrives.
 */
package com.torraren.bicyclexa.model;

import app.update.AppLogger;
import app.update.ByteStrings;
import app.update.StringUtil;
import app.update.TeaCipher;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public class BikeLockProtocol {
	// 发送器
	public static abstract class Sender {
		/**
		 * Gets every outgoing 18-byte frame; the returned int is not used by this class.
		 */
		public abstract int sendData(byte[] data);
		
		/**
		 * Called each time a command reply (cid 2) is parsed while a listener is set, before its
		 * flag is checked.
		 */
		public abstract int connect();
	}
	
	/**
	 * isPhaseAllowed gets phase 0 from startAuth, 1 for the first auth reply and 2 for the second,
	 * and false makes that step return 1 without sending anything.
	 */
	public static abstract class AuthListener {
		/**
		 * Called after a successful 0xBA command with the status and with the time, point and pier
		 * bytes turned to strings by ByteStrings.toHexString.
		 */
		public abstract int onReadStatus(int orderStatus, String time, String pointNo, String pierNo);
		/**
		 * Called after a successful 0xB0 or 0xB1 command; the status byte of that reply is not
		 * passed on.
		 */
		public abstract int onTimeStatus(String pointNo, String pierNo);		
		/**
		 * Gets 0x04 when either authentication reply fails, or the nonzero flag of a command
		 * reply.
		 */
		public abstract int onError(byte errorCode);
		
		// 返回是否允许继续
		public abstract boolean isPhaseAllowed(int phase);
		/**
		 * Called after a successful 0xB3 or 0xB4 command.
		 */
		public abstract int onStatusEnd();
	}
	
	// 错误码说明
	public static String errorMessage(int code){
		// Any code not listed here, 0x00 included, yields the unknown-error text.
		String message = "未知错误";
		switch (code) {
		case 0x10:
			message = "连接失败";
			break;

		case 0x01:
			message = "失败";
			break;
			
		case 0x02:
			message = "超时";
			break;

		case 0x03:
			message = "安全状态错误";
			break;

		case 0x04:
			message = "认证错误";
			break;

		default:
			break;
		}
		return message;
	}
	
	// 是否需要重试
	public static boolean isRetryError(int code){
		// 0x04 is the code onError gets when an authentication reply fails, so such failures count
		// as retryable.
		return code == 0x01 || code == 0x04;
	}
	
	// 判断成功
	public static boolean isSuccessCode(int code) {
		return code == 0x02 || code == 0x00;
	}
	
	/**
	 * Frame layout: 0xAA at 0, length byte 16 at 1, cid at 2, up to 12 data bytes at 3..14, CRC at
	 * 15..16 and 0xCC at 17, so a frame is PDU_MAX_SIZE + 1 = 18 bytes.
	 */
	private static final int PDU_MAX_SIZE = 17;
	
	/**
	 * Shared output frame: buildPacket fills and returns this same array, so each new frame
	 * overwrites the one before.
	 */
	private byte[] buffer = new byte[PDU_MAX_SIZE + 1];
	
	/**
	 * Sent in the command frame and used to choose how the command reply is parsed; it is 0xB0
	 * unless setCommand changes it.
	 */
	private byte command = (byte) 0xB0;
	private Sender sender = null;
	private AuthListener listener = null;
	private int deviceId;						// 设备编号
	private String macAddress;					// mac 地址
	/**
	 * Chosen once per instance, so every startAuth on the same object sends the same random
	 * number.
	 */
	private int random = new SecureRandom().nextInt();
	/**
	 * Set by buildAuthPhaseOne and compared with the first word of the cid 0 reply, so that reply
	 * can only match after startAuth on this instance.
	 */
	private int phoneValue;
	
	private static String cipherKey = "YOUR_TEA_KEY";
	
	public BikeLockProtocol(int deviceId, String macAddress){
		this.deviceId = deviceId;
		this.macAddress = macAddress;
		// 40 bytes holds two frames plus four spare; a put beyond the remaining space throws
		// BufferOverflowException.
		recvBuffer = ByteBuffer.allocate(40);
	}
	
	// 把2字节的值填入 data, 大端
	public static void writeShort(short value, byte[] data, int offset){
		int idx;
		for(idx = 0; idx < 2; idx++){
			// For idx 0 the shift is 8, which puts the high byte first: 0x1234 becomes 12 34.
			data[offset + idx] = (byte)((value >> ((1 - idx) * 8)) & 0xff);
		}		
	}
	
	// 把4字节的值填入 data，大端
	public static void writeInt(int value, byte[] data, int offset){
		int idx;
		for(idx = 0; idx < 4; idx++){
			data[offset + idx] = (byte)((value >> ((3 - idx) * 8)) & 0xff);
		}
	}
	
	// 读4字节的值 大端
	public static int readInt(byte[] data, int offset){
		int idx;
		int val = 0;
		for(idx = 0; idx < 4; idx++){
			// Masking with 0xff keeps the sign bits of negative bytes out, so bytes 01 02 03 04
			// read back as 0x01020304.
			val |= (data[offset + idx] & 0xff) << ((3 - idx) * 8);
		}
		
		return val;
	}
	
	// 读2字节的值 大端
	public static short readShort(byte[] data, int offset){
		int idx;
		short val = 0;
		for(idx = 0; idx < 2; idx++){
			// The compound |= narrows to short, so bytes AB CD give the negative short 0xABCD
			// rather than 43981.
			val |= (data[offset + idx] & 0xff) << ((1 - idx) * 8);
		}
		
		return val;
	}
	
	// 计算 CRC16 校验码，长度为 0 时返回 0
	private int crc16(byte[] data, int offset, int len){
		int idx;
		int crc16 = 0;
		int last = 0;
		int sign = 0;
		
		// Reflected CRC-16: start at 0xFFFF and XOR in each byte, then for each of its 8 bits
		// shift right and XOR 0xA001 when the dropped bit was 1; there is no final XOR, and the
		// result stays within 0..0xFFFF.
		if (len > 0) {
			crc16 = 0xffff;
			last = len - 1;
			for (idx = 0; idx <= last; idx++) {
				crc16 = crc16 ^ (data[offset + idx] & 0xff);
				for (sign = 0; sign <= 7; sign++) {
					if ((crc16 & 0x01) != 0) {//CRC的最低位为1
						crc16 = crc16 >> 1;
						crc16 = crc16 ^ (0xa001);
					} else {//CRC的最低位为0
						crc16 = crc16 >> 1;
					}
				}
			}
		}

		return crc16;
	}
	
	// 字节转十六进制显示
	private String toHex(byte[] data, int offset){
		String message = "";
		// Covers every byte from offset to the end of the array, each preceded by a space.
		for (int idx = offset; idx < data.length; ++idx) {
			message += " " + ByteStrings.toHexString(data, idx, 1);
		}
		
		return message;
	}
	
	// 处理设备ID， 如果没有前导N，返回失败, 如果 超过8位，取后8位
	public static String normalizeId(String id){
		// Only ids containing '/' are checked: the part after the last slash must start with 'N'
		// or "" is returned, and above 8 characters only the last 8 are kept, which drops the 'N';
		// e.g. 'x/N123456789' gives '23456789'. Ids without '/' go straight to StringUtil.padLeft.
		int slashIndex = id.lastIndexOf('/');
		if (slashIndex != -1) {
			id = id.substring(slashIndex + 1);
			
			// 检查是否合法
			if (id.indexOf('N') != 0){
				return "";
			}
			else if(id.length() > 8){
				id = id.substring(id.length() - 8);
			}
		}
		
		return StringUtil.padLeft(id, "0", 8);
	}
		
	// 解密出 mac 地址
	public static String decodeMac(String cipherText){
		int slashIndex = cipherText.lastIndexOf('/');
		// With no '/', the whole string is kept.
		if (slashIndex != -1) {
			cipherText = cipherText.substring(slashIndex + 1);
		}
		
		int len =  cipherText.length();
		// Fewer than 14 characters after the slash returns null before any hex parsing.
		if (len < 14)
		{
			return null;
		}
		
		byte[] cipher = StringUtil.hexStringToBytes(cipherText);
		// TEA 解密 
		int outLen = cipher.length;
		byte[] clearTxt = new byte[outLen];
		// Decrypts in mode 'd' into a buffer as long as the parsed bytes; bytes 1..6 of the result
		// then pass through the three ByteStrings calls before printing.
		TeaCipher.crypt(cipher, 0, cipher.length,
					clearTxt, 0, cipherKey.getBytes(), 'd');
		ByteStrings.copyRange(clearTxt, 1, outLen - 2);
		ByteStrings.invert(clearTxt, 1, 6);
		ByteStrings.addOffset(clearTxt, 1, 6);
		String result = "";
		for(int index = 0; index < 6; index++){
			// '%2s' pads a single hex digit with a space that replace turns into '0', so 0x0A
			// prints as '0a', and the final upper-casing gives e.g. '0A:1B:...'.
			result +=String.format("%2s",Integer.toHexString(clearTxt[index + 1] & 0xff)).replace(' ', '0');
		    if (index != 5)
		    	result += ":";
		}
		return result.toUpperCase();
	}
	
	private byte[] buildPacket(byte cid, byte[] data, int dataLen)
	{
		// Every caller here passes 4, 8 or 12 data bytes, so the length byte is 16 and the CRC
		// covers len - 2 = 14 bytes, frame bytes 1..14.
		byte len = (byte) (dataLen > 18 ? dataLen : 16);
		buffer[0] = (byte) 0xAA;
		buffer[1] = len;
		buffer[2] = cid;
		System.arraycopy(data, 0, buffer, 0x03, dataLen);
		// 清除其他的bytes
		int idx;
		// The buffer is reused, so every byte after the data up to index 17 is zeroed to keep an
		// earlier, longer frame out of the CRC; the CRC and trailer then overwrite 15..17.
		for (idx = dataLen + 3; idx < PDU_MAX_SIZE + 1; idx++) {
			buffer[idx] = 0;
		}
		// 算出crc , crc16计算的是除去包头，crc，包尾外的
		writeShort((short) crc16(buffer, 1, len - 2), buffer, 15);
		buffer[17] = (byte) 0xCC;
		return buffer;
	}
	
	// 第一次认证 Rand(随机数 4bytes)+DevID(4bytes) 
	private byte[] buildAuthPhaseOne(){
		int packetDataSize = 4 * 2;
		byte[] packetData = new byte[packetDataSize];
		writeInt(random, packetData, 0);
		writeInt(deviceId, packetData, 4);
		
		// 保存算好的phone Value
		byte[] phoneValueData = new byte[packetDataSize];
		// The frame carries the plain random and device id; only the first encrypted word is kept
		// as phoneValue, which the cid 0 reply must start with.
		TeaCipher.crypt(packetData, 0, packetDataSize,
				phoneValueData, 0, cipherKey.getBytes(), 'e');
		phoneValue = readInt(phoneValueData, 0);
		AppLogger.info("Save PhoneValue 0x" + Integer.toHexString(phoneValue));
		
		return buildPacket((byte)0, packetData, packetDataSize);
	}
	
	// 第二次认证
	private byte[] buildAuthPhaseTwo(byte[] firstAuth){
		int packetDataSize = 4;
		byte[] packetData = new byte[packetDataSize * 2];
		// All 8 reply bytes are encrypted, but dataLen 4 copies only the first 4 encrypted bytes
		// into the cid 1 frame at 3..6; bytes 7..14 are zeroed.
		TeaCipher.crypt(firstAuth, 0, packetDataSize * 2,
				packetData, 0, cipherKey.getBytes(), 'e');
		return buildPacket((byte) 1, packetData, packetDataSize);
	}
	
	private String password;
	public void setPassword(String psw) {
		password = psw;
	}
	
	// 指令数据：mac + 指令 + 密码
	private byte[] buildCommand(){
		int packetDataSize = 12;
		byte[] packetData = new byte[packetDataSize];
		
		if(macAddress != null)
			ByteStrings.writeHex(macAddress, packetData, 0);
		packetData[4] = command;
		// Only 0xB0 and 0xB1 carry the password from index 5; other commands leave bytes 5..11
		// zero.
		if (command == (byte) 0xb0 || command == (byte) 0xb1) {
			if (password != null) {
				ByteStrings.writeHex(password, packetData, 5);
			}
		}
		return buildPacket((byte) 2, packetData, packetDataSize);
	}
	
	// 开始认证，返回 0 已处理，1 当前阶段不允许
	public int startAuth(){
		if (listener != null && !listener.isPhaseAllowed(0)){
			return 1;
		}
		
		// With no sender nothing is sent, yet 0 is still returned.
		if (sender != null){
			// 安全模块第一次认证
			byte[] data = buildAuthPhaseOne();
			AppLogger.info("send AuthPhaseOne data: " + toHex(data, 0));
			sender.sendData(data);
		}
		
		return 0;
	}
	
	// 第一次认证返回 只对比里随机数
	private int handleAuthOneResponse(byte[] data, int offset){
		int idx = offset;
		if (listener != null && !listener.isPhaseAllowed(1)) {
			return 1;
		}
		
		AppLogger.info("process Auth One response");
		// offset is 3 bytes past the 0xAA, so the compared word is frame bytes 3..6.
		int recvRand = readInt(data, idx);
		idx += 4;
		
		// 比较
		if (recvRand == phoneValue){
			if (sender != null){
				// 安全模块第二次认证
				byte[] secData = new byte[8];
				// idx - 4 is back at offset, so the 8 copied bytes are frame bytes 3..10: the
				// matched word plus the next four.
				System.arraycopy(data, idx - 4, secData, 0, secData.length);
				
				byte[] pdata = buildAuthPhaseTwo(secData);
				sender.sendData(pdata);
			}
		}else{
			AppLogger.info("process Auth One response failed 0x" + Integer.toHexString(recvRand)
					+ "/0x" + Integer.toHexString(phoneValue));
			if (listener != null){
				listener.onError((byte) 0x04);
			}
		}
		
		return 0;
	}
	
	private int handleAuthTwoResponse(byte[] data, int offset){
		int idx = offset;
		if (listener != null && !listener.isPhaseAllowed(2)) {
			return 1;
		}
		
		AppLogger.info("process Auth Two response");
		// A zero first payload byte (frame byte 3) means success; any other value reports 0x04 to
		// onError.
		if (data[idx] == 0){
			AppLogger.info("process Auth Two response success");
			if (sender != null){
				// 发送指令
				byte[] pdata = buildCommand();
				AppLogger.info("send command data " + Integer.toHexString(command) + "(B0/B1 租车 B3/B4临时开/闭锁 BA查询)");
				AppLogger.info("data: " + toHex(pdata, 0));
				sender.sendData(pdata);
			}
		}else{
			AppLogger.info("process Auth Two response failed " + data[idx]);
			// onError 报错失败 
			if (listener != null){
				listener.onError((byte) 0x04);
			}
		}
		
		return 0;
	}
	
	// command 结果
	private int handleCommandResponse(byte[] data, int offset){
		int idx = offset;
		byte flag = data[idx++];
		AppLogger.info("process Command response " + flag + ", " + command + ", " + toHex(data, idx));
		
		// Without a listener it returns -2 before connect is ever called.
		if(listener == null) 
			return -2;
		
		// connect runs for every reply that has a listener, whatever the flag, before the error
		// check.
		if(sender != null){
			sender.connect();
		}
		
		// A nonzero flag goes to onError unchanged, and nothing else in the reply is parsed.
		if(flag != 0){
			// 指令异常
			listener.onError(flag);
			return -1;
		}
		
		// The B0/B1 reply holds the flag, status, 2 point bytes and 1 pier byte.
		if (command == (byte) 0xb0 || command == (byte) 0xb1) {
			byte status = data[idx++];
			String pointNo = ByteStrings.toHexString(data, idx, 2);
			idx += 2;
			
			String pierNo = ByteStrings.toHexString(data, idx, 1);
			
			listener.onTimeStatus(pointNo, pierNo);
		}
		else if(command == (byte) 0xB3 || command == (byte) 0xB4){
			listener.onStatusEnd();
		}else if(command == (byte) 0xBA){
			// The 0xBA reply from index 3 holds the flag, status, 7 time bytes, 2 point bytes and 1
			// pier byte: 12 bytes in all, ending just before the CRC.
			byte status = data[idx++];
			String lastTime = ByteStrings.toHexString(data, idx, 7);
			AppLogger.info("Read Status:" + status + ", time:" + lastTime);
			idx += 7;
			
			String pointNo = ByteStrings.toHexString(data, idx, 2);
			idx += 2;
			
			String pierNo = ByteStrings.toHexString(data, idx, 1);
			
			listener.onReadStatus(status, lastTime, pointNo, pierNo);
		}
		
		// Commands other than B0, B1, B3, B4 and BA reach no callback and still return 0.
		return 0;
	}
	
	private int processPdu(byte[] pdu, int pduIndex, int size){
		AppLogger.info("processPdu");
		int idx = pduIndex;
		// 验证
		byte lenByte = pdu[++idx];
		if (lenByte != size - 1){
			AppLogger.info("the length is not correct");
			return -1;
		}
		
		// The CRC covers lenByte - 2 = 14 bytes from the length byte (frame bytes 1..14) and is
		// compared with the big-endian short at frame bytes 15..16, as buildPacket lays them out;
		// the 0xCC trailer is not checked.
		int crc16 = crc16(pdu, idx, lenByte - 2);
		short crcFromPacket = readShort(pdu, idx + lenByte - 2);
		// The int CRC is cast because readShort is signed: 0xABCD is 43981 as an int but -21555 as
		// a short, and the cast makes both sides -21555.
		if ((short) crc16 != crcFromPacket){
			AppLogger.info("检验和错误 0x" + Integer.toHexString(crc16) + "/0x" + Integer.toHexString(crcFromPacket));
			return -1;
		}
				
		// The cid and payload are read 2 and 3 bytes after pduIndex. Unknown cids are ignored and
		// still return 0.
		switch (pdu[pduIndex + 2]) {
		case 0: // 认证的第一次应答
			handleAuthOneResponse(pdu, pduIndex + 3);
			break;
			
		case 1: // 认证的第二次应答
			handleAuthTwoResponse(pdu, pduIndex + 3);
			break;
			
		case 2: // 指令应答
			handleCommandResponse(pdu, pduIndex + 3);
			break;
		}
		
		return 0;
	}
	
	// 解析帧，返回已处理的字节数
	public int parseFrames(byte[] data, int dataLen){
		// Handles at most one frame per call. Returns the bytes before a 0xAA byte plus its 18 when
		// the whole frame is there, only the bytes before it when not, and all of them when no
		// 0xAA byte is found.
		int begin = 0;
		
		// 寻找有效的frame
		AppLogger.info("handlePDU");
		boolean hasFrame = false;
		for(int i = begin; i < dataLen; i++){
			if (data[i] == (byte) 0xaa){
				begin = i;
				hasFrame = true;
				break;
			}
		}
		// Example: with 20 bytes and 0xAA at index 3, 17 bytes remain, which is not more than 17,
		// so 3 is returned and the frame waits; with 0xAA at index 2, frame 2..19 is processed and
		// 20 is returned.
		if (hasFrame == true && dataLen - begin > PDU_MAX_SIZE){
			// processPdu's result is ignored, so a frame with a bad length or CRC is still skipped
			// as 18 bytes.
			processPdu(data, begin, PDU_MAX_SIZE);
			begin += PDU_MAX_SIZE + 1;
		}else if (hasFrame == false){
			begin = dataLen;
		}
		
		AppLogger.info("handlePDU process " + begin + " bytes");
		return begin;
	}
	// 未处理完的接收指令
	private ByteBuffer recvBuffer;
	public void onDataReceived(byte[] data){		
	}
	public int onReceive(byte[] data) {
		AppLogger.info("processRecvData " + data.length);
		// The bytes kept from earlier calls plus data must fit in the 40-byte buffer.
		recvBuffer.put(data);
		recvBuffer.mark();
		// After flip the buffered bytes sit at array indexes 0..limit, which is the range
		// parseFrames scans.
		recvBuffer.flip();
		
		// At least 18 buffered bytes are needed to hold one frame.
		if (recvBuffer.remaining() > PDU_MAX_SIZE){
			// 寻找有效的frame
			int pointer = parseFrames(recvBuffer.array(), recvBuffer.remaining());
			// Skips the consumed bytes; compact then moves the rest to the front and leaves the
			// buffer ready for the next put.
			recvBuffer.position(pointer);
			recvBuffer.compact();
		}else{
			// 数据不足，保留等待后续数据
			recvBuffer.position(0);
			recvBuffer.compact();
		}
		return 0;
	}
	
	/**
	 * Takes effect in the next command frame and in how any later command reply is parsed.
	 */
	public void setCommand(byte cmd){
		command = cmd;
	}
	
	public void setListener(AuthListener handler) {
		listener = handler;
	}
	
	public void setSender(Sender s){
		sender = s;
	}
	
	

	private static char SPLIT = ':';
	// 去除: 字符
	public static String removeColons(String data){
		String result = "";
		// Splits on ':' and joins the pieces, so 'AA:BB:CC' becomes 'AABBCC'.
		String[] parts = data.split("" + SPLIT);
		for(int i = 0; i < parts.length; i++){
			result += parts[i];
		}
		return result;
	}
}
