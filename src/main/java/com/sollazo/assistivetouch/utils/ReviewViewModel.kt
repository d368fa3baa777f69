package com.sollazo.assistivetouch.utils

import androidx.annotation.Keep
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * ViewModel that wraps [ReviewManager] and holds a pre-warmed
 * [ReviewInfo] [Deferred].
 */
class ReviewViewModel @Keep constructor(
    val reviewManager: ReviewManager
) : ViewModel() {
    
    private var reviewInfoDeferred: Deferred<ReviewInfo>? = null
    private var reviewDone  = false
    
    /**
     * Starts requesting the [ReviewInfo] object in the background.
     * Ignored after [markReviewDone] or while a [Deferred] is already held.
     */
    fun preWarmReview() {
        // A held Deferred, even a cancelled one, blocks new requests; only a successful
        // obtainReviewInfo clears it.
        if (reviewDone || reviewInfoDeferred != null) return
        reviewInfoDeferred = viewModelScope
            .async { reviewManager.requestReview() }
    }
    
    /**
     * Returns the pre-warmed [ReviewInfo] and releases it if its request has completed
     * and was not cancelled; otherwise returns `null`.
     */
    suspend fun obtainReviewInfo(): ReviewInfo? = withContext(Dispatchers.Main.immediate) {
        
        if (reviewInfoDeferred == null) {
            return@withContext null
        }
        
        // Field access stays on the main thread, so the value cannot change between the null check
        // and here.
        val deferred = reviewInfoDeferred!!
        
        // Deferred is expected to be completed by the time it's requested
        if (deferred.isCompleted && !deferred.isCancelled) {
            deferred.getCompleted()
                .also {
                    // Cleared only when handed out, so each ReviewInfo is returned at most once;
                    // an unfinished request is kept for a later call.
                    reviewInfoDeferred = null
                }
        } else {
            null
        }
        
    }
    
    /**
     * Marks the review as done, so later [preWarmReview] calls are ignored.
     */
    fun markReviewDone() {
        reviewDone = true
    }
    
}
