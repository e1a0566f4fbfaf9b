// Stand-in for the GeTui push SDK's GTCmdMessage: a command result (no fields used).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
