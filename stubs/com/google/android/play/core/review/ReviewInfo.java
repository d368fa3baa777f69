// Stand-in for com.google.android.play.core.review.ReviewInfo (Play In-App Review, not available
// here): the type only; no instance is ever created.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
