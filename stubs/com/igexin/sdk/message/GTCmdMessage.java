// Stand-in for the GeTui push SDK: GTCmdMessage, the result of a command (the app only logs it).
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTCmdMessage implements Serializable {
}
