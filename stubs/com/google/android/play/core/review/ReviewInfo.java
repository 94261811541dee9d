// Stand-in for Google Play's in-app review token (the Play store service is not rebuilt).
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
