package com.elmeno.nquire350main;

import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The host's key names: Robolectric leaves KeyEvent's native name lookup empty, so
 * keyCodeToString gave plain numbers. The names come from KeyEvent's own KEYCODE_ constants.
 */
@Implements(KeyEvent.class)
public class ShadowKeyEventNames extends ShadowKeyEvent {
    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) {
        for (Field field : KeyEvent.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class
                        && field.getName().startsWith("KEYCODE_") && field.getInt(null) == keyCode) {
                    return field.getName().substring("KEYCODE_".length());
                }
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
