/*
 * Base fragment that holds an action mode, one progress dialog and a coroutine scope for its
 * subclasses. Coroutines launched on it run on AppDispatchers.main under a supervisor job, and
 * onDestroy cancels that job. showProgressDialog shows a non-cancelable dialog and keeps it. Its
 * Cancel button cancels job, then finishes the action mode and dismisses the shown dialog.
 * publishProgress and hideProgressDialog act on the same stored dialog. Subclasses store their
 * running work in job and the current ActionMode in actionMode so these helpers can reach them.
 */
package app.media

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.Menu
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.dialog.ProgressDialog
import app.util.AppDispatchers
import app.util.createAlertDialogBuilder
import com.sollazo.assistivetouch.R
import kotlin.coroutines.CoroutineContext
import androidx.appcompat.view.ActionMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

open class BaseActionFragment(layoutRes: Int) : Fragment(layoutRes), CoroutineScope {

  /**
   * Inflates cab_menu into the mode's menu; returning true lets the action mode start.
   */
  protected open fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
    mode.menuInflater.inflate(R.menu.cab_menu, menu)
    return true
  }

  /**
   * Both steps use safe calls, so this is harmless when no action mode or dialog is showing.
   */
  protected fun cancelAll() {
    cancelActionMode()
    dismissAlertDialog()
  }

  private fun dismissAlertDialog() {
    alertDialog?.dismiss()
  }

  fun cancelActionMode() {
    actionMode?.finish()
  }

  /**
   * The signature matches a dialog click listener, so it can be passed as a function reference.
   * The work is cancelled before the action mode and dialog are torn down.
   */
  private fun onProgressCancelled(di: DialogInterface, whichButton: Int) {
    job?.cancel()
    cancelAll()
  }

  @SuppressLint("InflateParams")
  protected fun showProgressDialog(title: CharSequence, max: Int): ProgressDialog {
    val context = requireContext()
    val dialog = ProgressDialog.create(context).apply {
      setTitle(title)
      setMax(max)
      setView(
          LayoutInflater.from(this.context)
              .inflate(
                  R.layout.progress_horizontal_dialog,
                  null, false
              )
      )
      setCancelable(false)
      setNegativeButton(android.R.string.cancel, ::onProgressCancelled)
    }

    // The built AlertDialog and its ProgressDialog source are stored apart: cancelAll dismisses
    // alertDialog, while publishProgress and hideProgressDialog go to progressDialog.
    alertDialog = dialog.create()
    alertDialog?.show()
    progressDialog = dialog
    return dialog
  }

  protected fun dialogBuilder() = requireContext().createAlertDialogBuilder()

  /**
   * Drops the actionMode reference after block runs, without calling finish on it.
   */
  protected fun runAndClear(block: () -> Unit) {
    block()
    actionMode = null
  }

  protected fun hideProgressDialog() {
    progressDialog?.dismiss()
  }

  /**
   * Advances the progress dialog's bar by one step (one finished item).
   */
  protected fun publishProgress() {
    progressDialog?.publishProgress()
  }

  protected var actionMode: ActionMode? = null

  protected var progressDialog: ProgressDialog? = null

  private var alertDialog: AlertDialog? = null

  /**
   * This is the work the progress dialog's Cancel button cancels; subclasses assign it.
   */
  protected var job: Job? = null

  /**
   * With a supervisor job, one failing child does not cancel its siblings; cancelling it in onDestroy
   * stops every coroutine in this scope.
   */
  private val supervisorJob = SupervisorJob()
  /**
   * The context is rebuilt on each access, but every result carries the same supervisorJob, so one
   * cancel reaches every coroutine launched here.
   */
  override val coroutineContext: CoroutineContext
    get() = AppDispatchers.main + supervisorJob

  /**
   * After this the job stays cancelled, so any later launch on this scope is cancelled at once.
   */
  override fun onDestroy() {
    supervisorJob.cancel()
    super.onDestroy()
  }

}
