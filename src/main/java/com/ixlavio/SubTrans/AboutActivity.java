/*
 * Shows an about screen with a toolbar acting as the action bar, an animation, and a button that
 * opens an intro video. The animation runs at 3.5 times speed from a raw resource, with its images
 * read from the "images" assets folder. It starts 200 ms after creation and replays on tap only
 * when it is not already running. Views come from getCachedView, which keeps each lookup in a map
 * so the repeated casts of one id reuse a single findViewById result.
 */
package com.ixlavio.SubTrans;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;

public final class AboutActivity extends AppCompatActivity {

    private HashMap<Integer, View> viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The toolbar must become the action bar before getSupportActionBar() is read, or it has nothing to return.
        this.setSupportActionBar((Toolbar)this.getCachedView(Res.Ids.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((LottieAnimationView)this.getCachedView(Res.Ids.animation_view)).setSpeed(3.5f);

        ((LottieAnimationView)this.getCachedView(Res.Ids.animation_view)).setImageAssetsFolder("images");

        ((LottieAnimationView)this.getCachedView(Res.Ids.animation_view)).setAnimation(R.raw.sub_trans);
        ((LottieAnimationView)this.getCachedView(Res.Ids.animation_view)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Ignoring taps while the animation runs keeps a tap from restarting it midway.
                if (!((LottieAnimationView)AboutActivity.this.getCachedView(Res.Ids.animation_view)).isAnimating()) {
                    ((LottieAnimationView)AboutActivity.this.getCachedView(Res.Ids.animation_view)).playAnimation();
                }

            }
        });
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                ((LottieAnimationView)AboutActivity.this.getCachedView(Res.Ids.animation_view)).playAnimation();
            }
        }, 200L);
        ((Button)this.getCachedView(Res.Ids.intro_bt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Prefer the YouTube app, fall back to the browser
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse("vnd.youtube:bjFdxwe9sLo"));
                // Binding the intent to one package makes startActivity throw
                // ActivityNotFoundException when that app is absent, and that exception is what
                // triggers the web fallback below.
                intent.setPackage("com.google.android.youtube");
                Intent webIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.youtube.com/watch?v=bjFdxwe9sLo"));
                try {
                    AboutActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AboutActivity.this.startActivity(webIntent);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, but the item is still passed to the superclass, so the returned
        // value always comes from it.
        if(item != null && item.getItemId() == android.R.id.home){
            this.finish();
        }
        return super.onOptionsItemSelected(item);

    }

    // Looks a view up once and keeps it by id
    public View getCachedView(int id) {
        // The map is created on the first lookup rather than in onCreate.
        if(this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        // A null from findViewById is stored too, but get returns null for it again, so a missing
        // id is searched on every call.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }
}
