package com.cyvovo.neweastarjet.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the older screens.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
