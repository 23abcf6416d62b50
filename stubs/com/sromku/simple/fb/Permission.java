/*
 * Stand-in for the Simple Facebook library's Permission (the rights a Facebook login grants).
 */
package com.sromku.simple.fb;

public enum Permission {
    PUBLISH_ACTION
}
