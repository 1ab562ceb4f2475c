/*
 * Stand-in for the native IM transport library's ProtoLogic: it keeps the chat whose messages are
 * pulled first after connecting, which the IM client reads on its first pull. Not part of the SDK.
 */
package com.tencent.mars.proto;

public final class ProtoLogic {
    private static volatile String firstPullChat;

    private ProtoLogic() {
    }

    public static void setFirstPullChat(int type, String target, String line) {
        firstPullChat = type + "/" + target;
    }

    public static boolean isFirstPullChat(int type, String target) {
        return (type + "/" + target).equals(firstPullChat);
    }
}
