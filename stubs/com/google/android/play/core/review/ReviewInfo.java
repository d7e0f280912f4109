// Stand-in for the Play Store review flow's token (a host program on a phone).
package com.google.android.play.core.review;

public class ReviewInfo {
}
