/*
 * Plays the app's animation on a splash screen and moves to MainActivity when it ends. The
 * animation is configured like the about screen's and starts 200 ms after creation. Its end
 * listener opens the main screen and finishes this one.
 */
package com.ixlavio.SubTrans;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;

public final class SplashActivity extends AppCompatActivity {

    private HashMap<Integer, View> viewCache;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ((LottieAnimationView)this.getCachedView(Res.Ids.animation_view)).setSpeed(3.5f);

        ((LottieAnimationView)this.getCachedView(Res.Ids.animation_view)).setImageAssetsFolder("images");

        ((LottieAnimationView)this.getCachedView(Res.Ids.animation_view)).setAnimation(R.raw.sub_trans);

        ((LottieAnimationView)this.getCachedView(Res.Ids.animation_view)).addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Intent mainIntent = new Intent(SplashActivity.this.getApplicationContext(), MainActivity.class);
                // Finishing right after starting MainActivity removes the splash from the back
                // stack, so Back from the main screen does not return here.
                SplashActivity.this.startActivity(mainIntent);
                SplashActivity.this.finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                ((LottieAnimationView)SplashActivity.this.getCachedView(Res.Ids.animation_view)).playAnimation();
            }
        }, 200L);
    }

    // Looks a view up once and keeps it by id
    public View getCachedView(int id) {
        // Created on the first lookup. Its users, onCreate, the animator listener and the delayed
        // runnable, all run on the main thread.
        if(this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }
}
