/*
 * A finger-drawing view: touches build a smoothed Path, each lifted stroke is saved with its color
 * on an undo stack, and onDraw repaints every saved stroke plus the one in progress. Undo moves
 * the newest stroke to a redo stack, which the next touch down clears.
 */
package com.sollazo.assistivetouch.customview.simpledawer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import java.util.Stack

import kotlin.math.abs

import app.util.ViewUtils
import drawing.PathStroke

class DrawView(context: Context, attrs: AttributeSet) : View(context, attrs), View.OnTouchListener {

    private lateinit var canvas: Canvas
    private lateinit var paint: Paint
    private lateinit var currentPath: Path

    private var lastX = 0f
    private var lastY = 0f

    /**
     * Applies only to strokes drawn later; saved strokes keep the color they were pushed with.
     */
    private var strokeColor = -769226

    private val undoStack = Stack<PathStroke>()
    private val redoStack = Stack<PathStroke>()

    init {
        init()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun init() {
        isFocusable = true
        isFocusableInTouchMode = true

        this.setOnTouchListener(this)

        paint = Paint()
        paint.isAntiAlias = true
        paint.isDither = true
        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = ViewUtils.dpToPx(3f)

        canvas = Canvas()
        currentPath = Path()
    }

    private fun touchMove(x: Float, y: Float) {
        val dx = abs(x - lastX)
        val dy = abs(y - lastY)

        // Moves under 4 px on both axes are dropped. From (10,10) to (20,10), dx is 10, so a curve
        // is added with control point (10,10), ending at the midpoint (15,10).
        if (dx >= 4 || dy >= 4) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
            lastX = x
            lastY = y
        }
    }

    private fun touchDown(x: Float, y: Float) {
        redoStack.clear()

        currentPath.reset()
        currentPath.moveTo(x, y)
        lastX = x
        lastY = y
    }

    private fun touchUp() {
        // Joins the last midpoint to the last accepted point.
        currentPath.lineTo(lastX, lastY)
        canvas.drawPath(currentPath, paint)
        undoStack.push(PathStroke(currentPath, strokeColor))
        // A new instance keeps the pushed stroke's path from being reset by the next touchDown.
        currentPath = Path()
    }

    fun setStrokeColor(color: Int) {
        strokeColor = color
    }

    fun setStrokeWidth(width: Int) {
        // onDraw draws every stroke with this one paint, so a new width also changes strokes
        // already drawn.
        paint.strokeWidth = ViewUtils.dpToPx(width.toFloat())
    }

    fun undo() {
        if (undoStack.size > 0) {
            val pathStroke = undoStack.pop()
            paint.color = pathStroke.color
            redoStack.push(pathStroke)
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Stack iterates oldest first, so newer strokes paint over older ones.
        for (pathStroke in undoStack) {
            paint.color = pathStroke.color
            canvas.drawPath(pathStroke.path, paint)
        }

        paint.color = strokeColor
        canvas.drawPath(currentPath, paint)
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (view != null && event != null) {
            val x = event.x
            val y = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDown(x, y)
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    touchMove(x, y)
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    touchUp()
                    invalidate()
                }
            }

            // Consuming the event keeps the rest of the gesture coming to this listener.
            return true
        }
        return false
    }
}
