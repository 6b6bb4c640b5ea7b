/*
 * Holds one separator character constant in a class that cannot be instantiated.
 */
package com.google.apphosting.api;

public final class NamespaceResources
{
    public static final char NAMESPACE_SEPARATOR = '!';
    private NamespaceResources() {}
}
