/*
 * Shows the image of the ad config that AdConfigLoader currently holds and routes three exits:
 * tapping the image opens its click URL in AdWebViewActivity, the exit button closes every
 * activity in the task, and back only finishes this screen. The image is fetched on OkHttp's own
 * thread with the loader's shared client and decoded there. It is then handed to the ImageView
 * through runOnUiThread, so the view must be found before loadImage runs.
 */
package com.cyvovo.cyvovo.ad;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.cyvovo.cyvovo.R;

import java.io.IOException;

import common.AppLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import util.StringUtil;

/**
 * 종료 광고 화면
 * 뒤로가기 종료 대신 열리며 현재 광고 설정의 이미지를 보여준다. 이미지를 누르면 clickUrl을 AdWebViewActivity로 열고,
 * 종료 버튼은 앱을 닫고, 뒤로가기는 웹 화면으로 돌아간다.
 */
public final class AdViewActivity extends AppCompatActivity {
    public ImageView imageView;

    @Override
    public void onCreate(Bundle bundle) {
        EdgeToEdge.enable(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_ad_view);

        // The config is read once here, and the click listener captures this same snapshot, so a
        // config that changes later does not change where a tap leads.
        final AdConfigLoader.AdConfig config = AdConfigLoader.INSTANCE.getCurrentConfig();
        this.imageView = (ImageView) findViewById(R.id.adImage);
        // With no config or no image URL the view stays empty, but its click listener is still set
        // and then does nothing.
        if (config != null && config.getImageUrl() != null) {
            loadImage(config.getImageUrl());
        }

        // 광고 클릭 - 광고 페이지 열기
        imageView.setOnClickListener(v -> {
            if (config != null && StringUtil.hasValue(config.getClickUrl())) {
                // The URL travels in the extra "extra.url", so AdWebViewActivity has to read it
                // under that exact key.
                startActivity(new Intent(this, AdWebViewActivity.class).putExtra("extra.url", config.getClickUrl()));
            }
        });

        // 종료 - 앱 종료
        findViewById(R.id.adExit).setOnClickListener(v -> finishAffinity());

        // 뒤로가기 - 웹 화면으로 돌아가기
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                // Passing 0, 0 drops the closing animation, so the web screen comes back at once.
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * 광고 이미지 다운로드 후 표시
     */
    private void loadImage(String imageUrl) {
        HttpUrl url = HttpUrl.parse(imageUrl);
        // HttpUrl.parse returns null for a string that is not an http or https URL, and such a URL
        // is skipped with no request and no log.
        if (url == null) return;

        AdConfigLoader.httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Try-with-resources closes the response on every path, including the early return
                // for a failed status or a missing body.
                try (Response r = response) {
                    ResponseBody body = r.body();
                    if (!r.isSuccessful() || body == null) return;
                    byte[] bytes = body.bytes();
                    // decodeByteArray returns null for bytes that are not a decodable image, and
                    // that case leaves the view unchanged.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) {
                        // OkHttp calls back on its own thread, so the bitmap has to be set on the
                        // UI thread.
                        runOnUiThread(() -> imageView.setImageBitmap(bitmap));
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Only transport failures get here; a non-2xx answer was dropped above without a
                // log.
                AppLog.INSTANCE.error("ad image: " + imageUrl, e);
            }
        });
    }
}
