/*
 * Turns an activity's result code and optional Intent into a typed value. ResultFactory.fromIntent
 * builds a UriResult when the Intent carries a data Uri, and returns the NoResult singleton
 * otherwise. Callers branch on the subtype instead of checking the Intent and its Uri for null.
 */
package com.cyvovo.cyvovo.base;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public interface ActivityResultType {
    /**
     * Shared handle to the factory singleton, so callers can write
     * ActivityResultType.factory.fromIntent(...).
     */
    static ResultFactory factory = ResultFactory.INSTANCE;

    public final class UriResult implements ActivityResultType {
        public final int resultCode;
        @NonNull
        public final Intent data;
        @NonNull
        public final Uri uri;

        public UriResult(int resultCode, @NonNull Intent data, @NonNull Uri uri) {
            this.resultCode = resultCode;
            this.data = data;
            this.uri = uri;
        }

        @NonNull
        public final Uri getUri() {
            return this.uri;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this != other) {
                if (!(other instanceof ActivityResultType.UriResult)) {
                    return false;
                } else {
                    ActivityResultType.UriResult that = (ActivityResultType.UriResult)other;
                    if (this.resultCode != that.resultCode) {
                        return false;
                    } else if (!Intrinsics.areEqual(this.data, that.data)) {
                        return false;
                    } else {
                        return Intrinsics.areEqual(this.uri, that.uri);
                    }
                }
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            // Folds the three fields together with the multiplier 31, so results that are equal
            // under equals also hash alike.
            return (Integer.hashCode(this.resultCode) * 31 + this.data.hashCode()) * 31 + this.uri.hashCode();
        }

        @NotNull
        @Override
        public String toString() {
            return "File(resultCode=" + this.resultCode + ", data=" + this.data + ", uri=" + this.uri + ")";
        }
    }

    /**
     * Holds no state; code compares against INSTANCE rather than creating new objects.
     */
    public static final class NoResult implements ActivityResultType {
        @NotNull
        public static final ActivityResultType.NoResult INSTANCE = new ActivityResultType.NoResult();
    }

    public static final class ResultFactory {
        @NotNull
        public static final ActivityResultType.ResultFactory INSTANCE = new ActivityResultType.ResultFactory();

        @NotNull
        public final ActivityResultType fromIntent(int resultCode, @Nullable Intent data) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    return new ActivityResultType.UriResult(resultCode, data, uri);
                }
            }

            return ActivityResultType.NoResult.INSTANCE;
        }
    }
}
