// Stand-in for the GeTui push SDK's GTTransmitMessage: a pushed payload and its ids.
package com.igexin.sdk.message;

public class GTTransmitMessage {

	private final byte[] payload;
	private final String appid;
	private final String taskId;
	private final String messageId;
	private final String pkgName;
	private final String clientId;

	public GTTransmitMessage(byte[] payload, String appid, String taskId, String messageId, String pkgName,
			String clientId) {
		this.payload = payload;
		this.appid = appid;
		this.taskId = taskId;
		this.messageId = messageId;
		this.pkgName = pkgName;
		this.clientId = clientId;
	}

	public byte[] getPayload() {
		return payload;
	}

	public String getAppid() {
		return appid;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getClientId() {
		return clientId;
	}
}
