package com.torrotro.deployit.plugin.api.reflect;

/**
 * Stand-in for the host product's CI type, which is not available here: a value known by its name.
 */
public final class Type {

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(String name) {
        return new Type(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Type && name.equals(((Type) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
