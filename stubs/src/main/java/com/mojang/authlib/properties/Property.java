// Stand-in for the authlib game profile that the plugin reaches by reflection.
package com.mojang.authlib.properties;

public class Property {
    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        // Unlike authlib, there is no getSignature, so this is never read back.
        this.signature = signature;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
}
