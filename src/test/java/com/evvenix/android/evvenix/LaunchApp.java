package com.evvenix.android.evvenix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Not a test: the README's run command. Starts the manifest's launcher under Robolectric against a
 * fresh stand-in server and prints the texts the launcher screen shows.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() {
        // null when the manifest declares no launcher, and follow() then fails.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = follow(launcher);
        System.out.println("Launcher " + activity.getClass().getSimpleName() + " against " + server.getDomain());
        // Only visible TextViews are printed, Buttons included, each with its hint in parentheses.
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView textView = (TextView) view;
            String hint = textView.getHint() == null ? "" : " (" + textView.getHint() + ")";
            System.out.println("  " + textView.getText() + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
