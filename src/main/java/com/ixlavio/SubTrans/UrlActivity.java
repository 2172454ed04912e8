/*
 * Turns an incoming intent into a PlayerActivity launch, then finishes itself. A youtu.be link in
 * the shared text, or a youtube.com URI, is reduced to a video id and sent as ytUrl with Youtube
 * set to true. Any other data URI is sent as its path in Url with Youtube set to false.
 */
package com.ixlavio.SubTrans;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class UrlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent playerIntent = new Intent(UrlActivity.this, PlayerActivity.class);

        if (getIntent().getStringExtra("android.intent.extra.TEXT") != null && TextUtils.indexOf(getIntent().getStringExtra("android.intent.extra.TEXT"), "youtu.be") != -1) {
            playerIntent.putExtra("ytUrl", getIntent().getStringExtra("android.intent.extra.TEXT").split("be/")[1]);
            playerIntent.putExtra("Youtube", true);
            startActivity(playerIntent);
            finish();
            return;
        }

        String uri;
        try {
            // When getData() returns null this line throws, so the shared text is used instead.
            uri = getIntent().getData().toString();
        } catch (NullPointerException e) {
            uri = getIntent().getStringExtra("android.intent.extra.TEXT");
        }

        if (uri != null && TextUtils.indexOf(uri, "youtube.com") != -1) {
            try {
                playerIntent.putExtra("ytUrl", Uri.parse(uri).getQueryParameter("v"));
                playerIntent.putExtra("Youtube", true);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        } else {
            try {
                playerIntent.putExtra("Url", getIntent().getData().getPath());
                playerIntent.putExtra("Youtube", false);
            } catch (NullPointerException e) {
                e.printStackTrace();
                // With no intent data, this finishes without starting the player.
                finish();
                return;
            }
        }
        startActivity(playerIntent);
        finish();
    }
}
