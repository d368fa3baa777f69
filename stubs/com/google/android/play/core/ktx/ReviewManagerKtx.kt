// Stand-in for the Play In-App Review Kotlin extensions (com.google.android.play:review-ktx, not
// available here): requestReview always fails, so no review is ever offered.
package com.google.android.play.core.ktx

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

suspend fun ReviewManager.requestReview(): ReviewInfo =
    throw UnsupportedOperationException("In-app review is not available in this build")

suspend fun ReviewManager.launchReview(activity: Activity, reviewInfo: ReviewInfo) {
}
