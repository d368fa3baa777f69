/*
 * Supplies the per-thread `Random` instance of the current thread as the base class's generator.
 */
package app.random

import app.base.RandomBase

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomBase() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
