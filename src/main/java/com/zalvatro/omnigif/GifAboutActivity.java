/*
 * Shows the about screen: a toolbar whose up button closes the activity, and a text block built
 * from an HTML template that has the app version and the package name filled in. The links in the
 * text can be tapped.
 */
package com.zalvatro.omnigif;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public class GifAboutActivity extends LicenseCheckActivity {

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.material_activity_about);
    Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    TextView vt = (TextView) findViewById(ViewIds.about_text);

    // For version name 2.1 this gives 2.1 (release); the build label in parentheses is fixed text.
    String versionMsg = String.format("%s (%s)", OmniApp.getInstance().getVersionName(), "release");

    // The template has two %s slots. The first takes versionMsg in the heading, and the second
    // takes the package name inside the market link, so the rating link always opens the page of
    // the installed package. Html.fromHtml turns each anchor into a link span.
    Spanned text = Html.fromHtml(String.format("<p>OmniGIF %s</p>" +
        "<p>Please read the important <a href=\"https://www.developer.example/privacy\"><b>Privacy Policy</b></a></p>" +
        "<div>Beautiful icons from <a href=\"http://www.flaticon.com\">www.flaticon.com</a> are licensed by <a href=\"http://creativecommons.org/licenses/by/3.0/\" target=\"_blank\">Creative Commons BY 3.0</a></div>" +
        "<p>Special thanks to <b>@ForumHelper</b> from GoogleTV forum, who provided many valuable suggestions for improving this application.</p>" +
        "<p>Special thanks to users who helped to translate this application to local languages.<br>French - <b>@FrenchTranslator</b></p>" +
        "<p>If you would like to provide help for translating this application into your native language, please contact the author via email.</p>" +
        "<p>If you enjoy this app, give us a 5-star rating on <a href=\"market://details?id=%s\"><b>App Store</b></a></p>" +
        "<p>All Rights Reserved by <br><a href=\"mailto:contact@mail.example\"><b>contact@mail.example</b></a></p>", versionMsg, getPackageName()));

    vt.setText(text);
    // make the textview clickable, then the link in <a> will be clickable
    vt.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
