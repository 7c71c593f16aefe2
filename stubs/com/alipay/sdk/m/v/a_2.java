// Stand-in for the Alipay SDK's action-type enum, under the obfuscated package and name
// (com.alipay.sdk.m.v.a_2) that the caller uses: the SDK is a payment service that can't be
// reached from this build. a(name) gives the type of a script action name, None for any other.
package com.alipay.sdk.m.v;

public enum a_2 {
    None(""),
    Update("js://update");

    private final String prefix;

    a_2(String prefix) {
        this.prefix = prefix;
    }

    public static a_2 a(String name) {
        if (name != null) {
            for (a_2 type : values()) {
                if (type != None && name.startsWith(type.prefix)) return type;
            }
        }
        return None;
    }
}
