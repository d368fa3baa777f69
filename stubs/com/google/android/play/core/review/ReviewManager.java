// Stand-in for com.google.android.play.core.review.ReviewManager (Play In-App Review, not available
// here): the type only; the stand-in requestReview extension never offers a review.
package com.google.android.play.core.review;

public interface ReviewManager {
}
