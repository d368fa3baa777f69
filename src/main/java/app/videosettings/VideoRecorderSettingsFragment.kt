/*
 * Shows and edits the video recording preferences held in AppPreferences. Each row's button opens
 * a dialog or flips a switch, the chosen value is written straight to settings, and a matching
 * update...Text method redraws that row's summary. Some choices are linked: picking a storage
 * location, audio source 1 or the first engine also rewrites recordingEngine or audioSource, and
 * both rows are redrawn. Choosing storage goes from a permission request to a location dialog,
 * then to either a file chooser activity (path mode) or the system document-tree picker (tree
 * mode).
 */
package app.videosettings

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import app.databinding.VideoRecorderSettingsFragmentBinding
import app.storage.DocumentPathResolver
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.createAlertDialogBuilder
import app.util.getDefaultDisplay
import app.util.getStoragePermissions
import app.util.showToast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.sollazo9.simplefilechooser.FileChooserActivity
import com.sollazo.assistivetouch.R
import timber.log.Timber
import java.io.File
import kotlin.math.absoluteValue

/**
 * The layout is inflated by the Fragment constructor; onViewCreated binds to that view instead of
 * inflating again.
 */
class VideoRecorderSettingsFragment : Fragment(R.layout.video_recorder_settings_fragment) {

    /**
     * Set in onViewCreated; the update methods and the click and result handlers all read it, so
     * none of them may run before that call.
     */
    private lateinit var binding: VideoRecorderSettingsFragmentBinding
    /**
     * Lazy because requireContext throws before the fragment is attached; every read and write of
     * a preference in this class goes through this one instance.
     */
    private val settings by lazy {
        AppPreferences.getInstance(requireContext())
    }

    /**
     * The launchers are field initializers because the Activity Result API needs them registered
     * before the fragment starts. The callback gets true only if RECORD_AUDIO was granted, and
     * that result becomes both the switch state and recordSound, so a denial turns the switch back
     * off.
     */
    private val recordAudioLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isRecordSound ->

        binding.btnSwitchRecordSound.isChecked = isRecordSound
        settings.recordSound = isRecordSound
    }

    /**
     * Gets a map from permission to granted flag; only if every value is true does the flow go on
     * to the location dialog, otherwise nothing happens. An empty map also counts as all granted.
     */
    private val permissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permission ->

        if (permission.values.all { it }) {
            showLocationStorageDialog()
        }
    }

    /**
     * Launched from launchDirectoryPicker; a cancelled picker returns null and leaves settings
     * unchanged.
     */
    private val directoryLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let { saveDocumentTreeUri(it) }
    }

    /**
     * A directory returned by the file chooser switches storage to path mode (type 0). When
     * isNougatOrLater is false, engine 1 is also forced.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        activityResult.data?.let { data ->
            data.getStringExtra(FileChooserActivity.RESULT_DIRECTORY_EXTRA)?.let { directory ->
                settings.apply {
                    this.videoDirectory = directory
                    this.locationStorageType = 0
                    if (!MediaFileUtils.isNougatOrLater()) {
                        this.recordingEngine = 1
                    }
                }

                // Both rows are redrawn because the engine may have changed along with the
                // directory.
                updateRecordingEngineText()
                updateDirectoryPathText()
            }
        }
    }

    /**
     * One listener serves every row and dispatches on the view id; an id not listed here does
     * nothing.
     */
    private val clickListener = View.OnClickListener { v ->

        when (v.id) {
            R.id.btnAudioSource -> showAudioSourceDialog()
            R.id.btnChooseDirectory -> {

                // The location dialog opens either directly or from permissionsLauncher's
                // callback, but only after all storage permissions are granted.
                if (!hasAllPermissions()) {
                    permissionsLauncher.launch(getStoragePermissions())
                } else {
                    showLocationStorageDialog()
                }
            }

            R.id.btnCountDownTime -> showTimeDelayDialog()
            R.id.btnFrameRate -> showFrameRateDialog()
            R.id.btnPauseWhenScreenOff -> {
                // The row toggles its switch: the new state is the inverse of the shown one and is
                // saved at once.
                val isPause = !binding.pauseWhenScreenOffSwitch.isChecked
                binding.pauseWhenScreenOffSwitch.isChecked = isPause
                settings.pauseRecordingWhenScreenOff = isPause
            }

            R.id.btnRecordSound -> {
                // The switch is flipped before the permission check, so turning sound on without
                // the microphone permission shows it on while the request is open;
                // recordAudioLauncher then sets both the switch and recordSound. Turning it off
                // needs no permission and is saved here.
                binding.btnSwitchRecordSound.isChecked = !binding.btnSwitchRecordSound.isChecked

                val isRecordSound = binding.btnSwitchRecordSound.isChecked

                if (isRecordSound && ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    recordAudioLauncher.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    settings.recordSound = isRecordSound
                }
            }

            R.id.btnRecordingEngine -> showRecordingEngineDialog()
            R.id.btnVideoBitRate -> showBitRateDialog()
            R.id.btnVideoEncoder -> showEncoderDialog()
            R.id.btnVideoSize -> showVideoSizeDialog()
        }
    }

    /**
     * True only if every permission from getStoragePermissions is granted; an empty list gives
     * true.
     */
    private fun hasAllPermissions(): Boolean {
        return getStoragePermissions().all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun createDialogBuilder(): MaterialAlertDialogBuilder {
        return requireContext().createAlertDialogBuilder()
    }

    /**
     * Called last in onViewCreated, after every summary has been drawn.
     */
    private fun setClickListeners() {

        binding.apply {
            btnChooseDirectory.setOnClickListener(clickListener)
            btnCountDownTime.setOnClickListener(clickListener)
            btnFrameRate.setOnClickListener(clickListener)
            btnRecordingEngine.setOnClickListener(clickListener)
            btnVideoBitRate.setOnClickListener(clickListener)
            btnVideoEncoder.setOnClickListener(clickListener)
            btnVideoSize.setOnClickListener(clickListener)
            btnAudioSource.setOnClickListener(clickListener)
            btnRecordSound.setOnClickListener(clickListener)
            btnPauseWhenScreenOff.setOnClickListener(clickListener)
        }
    }

    /**
     * When no tree URI has been stored yet, Uri.EMPTY is passed as the picker's starting location.
     */
    private fun launchDirectoryPicker() {
        directoryLauncher.launch(settings.externalStorageUri?.toUri() ?: Uri.EMPTY)
    }

    /**
     * Keeps a tree only if it is writable. The read and write grant is made persistable so the
     * stored URI stays usable after restarts, then the URI string is saved and both rows are
     * redrawn. A tree that cannot be written shows a toast and changes no setting.
     */
    private fun saveDocumentTreeUri(uri: Uri) {

        DocumentFile.fromTreeUri(requireContext(), uri)!!.let { documentFile ->

            if (documentFile.canWrite()) {

                requireContext().contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )

                settings.apply {
                    this.externalStorageUri = uri.toString()
                    // Type 1 marks document-tree storage. When isNougatOrLater is false, engine 2
                    // is forced for it.
                    this.locationStorageType = 1

                    if (!MediaFileUtils.isNougatOrLater()) {
                        this.recordingEngine = 2
                    }
                }

                updateDirectoryPathText()
                updateRecordingEngineText()

            } else {
                requireContext().showToast(R.string.error_save_sd_card)
            }
        }
    }

    /**
     * Shows the width that goes with videoHeight. The ratio index picks 4:3 or 16:9, and any other
     * index uses the given screen ratio; the product is truncated to an int and an odd result is
     * raised to the next even number. Example: height 720 at 16:9 gives 1280.0, so 1280; height
     * 721 at 4:3 gives 961.33, truncated to 961 and shown as 962.
     */
    private fun setResolutionLabel(videoHeight: Int, ratio: Int, screenRatio: Float, labelView: TextView) {

        val height = videoHeight.toFloat()

        val widthToHeight: Float = when (ratio) {
            RATIO_4_3 -> 4.0f / 3.0f
            RATIO_16_9 -> 16.0f / 9.0f
            else -> screenRatio

        }

        val width = height * widthToHeight

        val alignedVideoWidth = if (width.toInt() % 2 == 0) {
            width.toInt()
        } else {
            width.toInt() + 1
        }

        labelView.text = getString(R.string.preview_video_resolution, alignedVideoWidth)
    }

    private fun updateAudioSourceText() {

        val arrayId = if (MediaFileUtils.isAndroid10OrLater()) {
            R.array.audio_source_array_android_q
        } else {
            R.array.audio_source_array
        }

        // The stored audioSource is an index into whichever array matches isAndroid10OrLater, so
        // it must stay within that array's size.
        binding.audioSourceText.text = resources
            .getStringArray(arrayId)[settings.audioSource]
    }

    @SuppressLint("SetTextI18n")
    private fun updateDelayText() {
        // The countdown is shown in whole seconds; for example, a stored value of 5 shows the
        // label followed by "5s".
        binding.delayText.text = """${getString(R.string.current_time_delay)} ${settings.countDownTime}s"""
    }

    /**
     * In path mode (type 0), Android 10 and later show the public DCIM directory, or the bare DCIM
     * name if resolving it throws; older versions show the stored videoDirectory. In tree mode,
     * the stored URI is turned into a file path. The raw URI is shown instead when it is null or
     * empty, when resolution gives nothing or throws, or when the last path segment is all digits.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDirectoryPathText() {

        val locationStorageType = settings.locationStorageType

        if (locationStorageType == 0) {

            binding.directoryPathText.text = if (MediaFileUtils.isAndroid10OrLater()) {
                try {
                    getString(
                        R.string.file_path,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path
                    )
                } catch (e: Exception) {
                    getString(R.string.file_path, Environment.DIRECTORY_DCIM)
                }

            } else {
                settings.videoDirectory
            }

        } else {
            val uri = settings.externalStorageUri

            if (uri.isNullOrEmpty()) {
                binding.directoryPathText.text = uri
            } else {
                try {
                    val path = DocumentPathResolver.getPath(requireContext(), uri.toUri())

                    binding.directoryPathText.text = if (path.isNullOrEmpty()) {
                        uri
                    } else {
                        val folderName = path.substringAfterLast(File.separator)

                        // A final folder name made only of digits shows the URI instead; for
                        // example, a path ending in /1234 falls back to the URI, while one ending
                        // in /Movies is kept.
                        if (TextUtils.isDigitsOnly(folderName)) {
                            uri
                        } else {
                            path
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    binding.directoryPathText.text = uri
                }
            }
        }
    }

    /**
     * recordingEngine is stored 1-based and the array is 0-based, so engine 1 is the first entry;
     * the stored value must stay between 1 and the array size.
     */
    private fun updateRecordingEngineText() {
        binding.recordingEngineText.text = resources
            .getStringArray(R.array.recording_engine)[settings.recordingEngine - 1]
    }

    @SuppressLint("SetTextI18n")
    private fun updateBitRateText() {
        binding.bitRateText.text = """${getString(R.string.video_bit_rate)} (${settings.videoBitRate} Mbps)"""
    }

    private fun updateEncoderText() {

        val arrayId = if (MediaFileUtils.isNougatOrLater()) {
            R.array.video_encoder_array_7
        } else {
            R.array.video_encoder_array
        }

        // The stored videoEncoder indexes the array chosen by isNougatOrLater.
        binding.encoderText.text = resources
            .getStringArray(arrayId)[settings.videoEncoder]
    }

    @SuppressLint("SetTextI18n")
    private fun updateFrameRateText() {
        binding.frameRateText.text = """${getString(R.string.video_frame_rate)} (${settings.videoFrameRate} fps)"""
    }

    private fun updateResolutionText() {
        // Sizes are stored as width:height with a colon and shown with an x; for example,
        // "1600:720" is shown as "1600x720".
        binding.sizeText.text = settings.videoSize.replace(":", "x")
    }

    /**
     * Picking index 1 also forces recordingEngine to 2 and redraws that row.
     * showRecordingEngineDialog links the other way: it resets audioSource to 0 when the first
     * engine is picked.
     */
    private fun showAudioSourceDialog() {

        val arrayId = if (MediaFileUtils.isAndroid10OrLater()) {
            R.array.audio_source_array_android_q
        } else {
            R.array.audio_source_array
        }

        createDialogBuilder()
            .setTitle(R.string.audio_source)
            .setSingleChoiceItems(arrayId, settings.audioSource) { dialogInterface, which ->

                settings.audioSource = which

                if (which == 1) {
                    settings.recordingEngine = 2
                    updateRecordingEngineText()
                }

                updateAudioSourceText()
                dialogInterface.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Every slider move updates the number shown in the dialog, but the setting is saved only when
     * a touch ends, from the slider value truncated to an int. The dialog's single button only
     * closes it, since the value is already saved.
     */
    private fun showTimeDelayDialog() {

        val dialogBodyView = LayoutInflater.from(context).inflate(
            R.layout.time_delay_layout, null, false
        )

        val txtTime = dialogBodyView.findViewById<AppCompatTextView>(R.id.txtCurrentDelayTime)
        val seekBarTime = dialogBodyView.findViewById<Slider>(R.id.seekBarTime)

        val currentValue = settings.countDownTime

        txtTime.text = currentValue.toString()
        seekBarTime.value = currentValue.toFloat()

        seekBarTime.addOnChangeListener { _, value, _ -> txtTime.text = value.toInt().toString() }
        seekBarTime.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}

            override fun onStopTrackingTouch(slider: Slider) {
                settings.countDownTime = slider.value.toInt()
                updateDelayText()
            }
        })

        createDialogBuilder()
            .setTitle(R.string.countdown_value_in_second)
            .setNegativeButton(android.R.string.ok) { dialogInterface, _ -> dialogInterface.dismiss() }
            .setView(dialogBodyView)
            .show()
    }

    /**
     * Takes a height and a ratio choice and previews the width as either changes. The screen ratio
     * is always the long side over the short side, so it is at least 1 in any orientation; for
     * example, a 1080 by 2400 display gives 2.222.
     */
    private fun showCustomResolutionDialog() {

        val metrics = DisplayMetrics()
        requireContext().getDefaultDisplay().getRealMetrics(metrics)

        val ratio = if (metrics.heightPixels > metrics.widthPixels) {
            (metrics.heightPixels.toFloat() / metrics.widthPixels.toFloat())
        } else {
            metrics.widthPixels.toFloat() / metrics.heightPixels.toFloat()
        }

        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.custom_video_resolution_dialog_layout, null, false)

        val ratioCheckBoxGroup = view.findViewById<RadioGroup>(R.id.ratioCheckBoxGroup)

        val txtVideoWidth = view.findViewById<TextView>(R.id.txtVideoWidth)
        val editTextVideoHeight = view.findViewById<EditText>(R.id.editTextVideoHeight)

        val videoHeight = settings.customVideoResolutionHeight
        val ratioSelectIndex = settings.customVideoResolutionAspectRatio

        setResolutionLabel(videoHeight, ratioSelectIndex, ratio, txtVideoWidth)

        editTextVideoHeight.setText(videoHeight.toString())
        // The watcher reads the checked radio button itself, so the preview uses whichever ratio
        // is selected while typing.
        editTextVideoHeight.addTextChangedListener(ResolutionTextWatcher(ratioCheckBoxGroup, ratio, txtVideoWidth))

        // check() runs before the change listener is set, so this first selection does not trigger
        // a second label update.
        ratioCheckBoxGroup.check(
            when (ratioSelectIndex) {
                RATIO_4_3 -> R.id.btnRatio_4_3
                RATIO_16_9 -> R.id.btnRatio_16_9
                else -> R.id.btnRatioDevice
            }
        )

        // Recomputes the preview for the newly checked ratio from the typed height, made positive
        // and even. Text that does not parse as an int leaves the label as it was.
        ratioCheckBoxGroup.setOnCheckedChangeListener { _, checkedId ->

            val videoHeightInput = editTextVideoHeight.text?.toString()?.toIntOrNull() ?: return@setOnCheckedChangeListener

            val verticalInput = videoHeightInput.absoluteValue

            val vHeight = if (verticalInput.absoluteValue % 2 == 0) {
                verticalInput
            } else {
                verticalInput.absoluteValue + 1
            }

            val ratioIndex = when (checkedId) {
                R.id.btnRatio_4_3 -> RATIO_4_3
                R.id.btnRatio_16_9 -> RATIO_16_9
                else -> RATIO_DEVICE
            }

            setResolutionLabel(vHeight, ratioIndex, ratio, txtVideoWidth)
        }

        createDialogBuilder()
            .setTitle(R.string.custom_video_resolution)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                try {
                    if (editTextVideoHeight.text.isNullOrEmpty()) return@setPositiveButton

                    if (!TextUtils.isDigitsOnly(editTextVideoHeight.text)) return@setPositiveButton

                    val videoHeightInput = editTextVideoHeight.text.toString().toInt().absoluteValue

                    if (videoHeightInput.absoluteValue == 0) return@setPositiveButton

                    // The ratio index is saved here, before the height and size, once the input
                    // has passed every check.
                    val rowRatio = when (ratioCheckBoxGroup.checkedRadioButtonId) {

                        R.id.btnRatio_4_3 -> {
                            settings.customVideoResolutionAspectRatio = RATIO_4_3

                            4.0f / 3.0f
                        }
                        R.id.btnRatio_16_9 -> {
                            settings.customVideoResolutionAspectRatio = RATIO_16_9

                            16.0f / 9.0f
                        }
                        else -> {
                            settings.customVideoResolutionAspectRatio = RATIO_DEVICE

                            ratio
                        }
                    }

                    val vHeight = if (videoHeightInput.absoluteValue % 2 == 0) {
                        videoHeightInput.absoluteValue
                    } else {
                        videoHeightInput.absoluteValue + 1
                    }

                    settings.customVideoResolutionHeight = vHeight

                    // Example at 16:9 with input 721: the height becomes 722, and 722 × 1.778
                    // truncates to 1283, which is odd and becomes 1284, giving "1284:722".
                    val vWidth = (vHeight.toFloat() * rowRatio).toInt()

                    val videoWidth = if (vWidth % 2 == 0) {
                        vWidth
                    } else {
                        vWidth + 1
                    }

                    // This replaces videoSize; showVideoSizeDialog matches it against its list,
                    // and a size not in that list is shown there as the custom entry with its
                    // numbers.
                    val videoSize = "$videoWidth:$vHeight"
                    settings.videoSize = videoSize

                    updateResolutionText()
                } catch (e: Exception) {
                }

                dialogInterface.dismiss()
            }
            .show()
    }

    /**
     * The dialog index is shifted by one each way because recordingEngine is 1-based. Picking the
     * first engine resets audioSource to 0, so both rows are redrawn.
     */
    private fun showRecordingEngineDialog() {

        createDialogBuilder()
            .setTitle(R.string.recording_engine)
            .setNegativeButton(android.R.string.cancel, null)
            .setSingleChoiceItems(R.array.recording_engine, settings.recordingEngine - 1) { dialogInterface, which ->
                settings.recordingEngine = which + 1

                if (which == 0) {
                    settings.audioSource = 0
                }

                updateRecordingEngineText()
                updateAudioSourceText()

                dialogInterface.dismiss()
            }
            .show()
    }

    /**
     * The radio choice is only held in currentLocation until OK. Choosing path mode on Android 10
     * and later just sets the type, since the path shown there is DCIM; older versions first pick
     * a directory with the file chooser. Any other choice opens the document-tree picker, and the
     * type changes only once that picker returns a writable tree.
     */
    private fun showLocationStorageDialog() {

        var currentLocation = settings.locationStorageType

        createDialogBuilder()
            .setTitle(R.string.location_storage)
            .setSingleChoiceItems(R.array.array_location_storage, settings.locationStorageType) { _, which ->
                currentLocation = which
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->

                if (currentLocation == 0) {
                    if (MediaFileUtils.isAndroid10OrLater()) {
                        settings.locationStorageType = 0
                        updateDirectoryPathText()
                    } else {
                        openFileChooser()
                    }
                } else {
                    launchDirectoryPicker()
                }
            }
            .show()
    }

    private fun showBitRateDialog() {

        val items = resources.getStringArray(R.array.video_bit_rate_array)
        // The stored rate is written as "N Mbps" and looked up in the shown array; no match
        // preselects the first item.
        val index = items.indexOf("${settings.videoBitRate} Mbps").let { position ->
            if (position < 0) 0 else position
        }

        createDialogBuilder()
            .setTitle(R.string.video_bit_rate)
            .setSingleChoiceItems(items, index) { dialogInterface, which ->

                settings.videoBitRate = when (which) {
                    0 -> 60
                    1 -> 50
                    2 -> 40
                    3 -> 30
                    4 -> 24
                    5 -> 20
                    6 -> 18
                    7 -> 16
                    8 -> 15
                    9 -> 12
                    10 -> 10
                    12 -> 6
                    13 -> 4
                    14 -> 2
                    15 -> 1
                    else -> 8
                }

                updateBitRateText()
                dialogInterface.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The array is picked by the same isNougatOrLater test as updateEncoderText, and the chosen
     * index is stored unchanged.
     */
    private fun showEncoderDialog() {

        val arrayId = if (MediaFileUtils.isNougatOrLater()) {
            R.array.video_encoder_array_7
        } else {
            R.array.video_encoder_array
        }

        createDialogBuilder()
            .setTitle(R.string.encoder)
            .setNegativeButton(android.R.string.cancel, null)
            .setSingleChoiceItems(arrayId, settings.videoEncoder) { dialogInterface, which ->
                settings.videoEncoder = which
                updateEncoderText()
                dialogInterface.dismiss()
            }
            .show()
    }

    private fun showFrameRateDialog() {

        val items = resources.getStringArray(R.array.video_frame_rate_array)
        // No match preselects index 4, which the table below maps to 60 fps. An index outside 0 to
        // 6 saves nothing, but the row is still redrawn and the dialog closed.
        val selectedPosition = items.indexOf("${settings.videoFrameRate} fps").let { position ->
            if (position < 0) 4 else position
        }

        createDialogBuilder()
            .setTitle(R.string.video_frame_rate)
            .setSingleChoiceItems(items, selectedPosition) { dialogInterface, which ->

                when (which) {
                    0 -> settings.videoFrameRate = 24
                    1 -> settings.videoFrameRate = 25
                    2 -> settings.videoFrameRate = 30
                    3 -> settings.videoFrameRate = 48
                    4 -> settings.videoFrameRate = 60
                    5 -> settings.videoFrameRate = 90
                    6 -> settings.videoFrameRate = 120
                }

                updateFrameRateText()
                dialogInterface.dismiss()
            }
            .setNegativeButton(resources.getString(android.R.string.cancel), null)
            .show()
    }

    /**
     * Lists the screen resolution first, then the resource sizes merged with a 720-line size and
     * the screen size, and a custom entry last. The screen sides are rounded up to even values and
     * always written long side first, so a 1081 by 2340 portrait display gives "2340:1082".
     */
    private fun showVideoSizeDialog() {

        val metrics = DisplayMetrics()
        requireContext().getDefaultDisplay().getRealMetrics(metrics)

        val ratio = if (metrics.heightPixels > metrics.widthPixels) {
            (metrics.heightPixels.toFloat() / metrics.widthPixels.toFloat())
        } else {
            metrics.widthPixels.toFloat() / metrics.heightPixels.toFloat()
        }

        // The long side is derived for a fixed 720 short side, the same way as the default size:
        // with ratio 2.222, 720 * 2.222 gives 1600, so the size is "1600:720".
        val x = (NORMAL_HEIGHT * ratio).toInt()

        val videoSize720p = if (x % 2 == 0) {
            "$x:$NORMAL_HEIGHT"
        } else {
            "${x + 1}:$NORMAL_HEIGHT"
        }

        if (metrics.widthPixels % 2 != 0) {
            metrics.widthPixels += 1
        }

        if (metrics.heightPixels % 2 != 0) {
            metrics.heightPixels += 1
        }

        val defaultVideoSize = if (metrics.widthPixels > metrics.heightPixels) {
            "${metrics.widthPixels}:${metrics.heightPixels}"
        } else {
            "${metrics.heightPixels}:${metrics.widthPixels}"
        }

        // The set drops exact duplicate strings, such as a computed size already in the resource
        // array. Each "w:h" is then parsed into a Size, so every entry must be two integers
        // separated by a colon or parsing throws. The list is sorted by aspect ratio.
        val defaultVideoResolutionArray = resources.getStringArray(R.array.video_resolution_array)
            .toMutableSet().apply {
                add(videoSize720p)
                add(defaultVideoSize)
            }
            .map {
                val videoSize = it.split(":")
                Size(videoSize[0].toInt(), videoSize[1].toInt())
            }
            .sortedWith(AspectRatioComparator())
            .toMutableList()

        // Dialog positions are one more than list positions because the screen item is inserted at
        // index 0; the custom item ends up last, at list size + 1.
        val customResolutionPosition = defaultVideoResolutionArray.size + 1

        val currentVideoSize = settings.videoSize.replace("x", ":")
        val position = defaultVideoResolutionArray.indexOfFirst { "${it.width}:${it.height}" == currentVideoSize }
        // A stored size that matches no listed size preselects the custom item. Because the screen
        // size is also in the list, a size saved from item 0 is later preselected at its list
        // position, not at item 0.
        val selectedPosition = if (position < 0) customResolutionPosition else position + 1

        val allItems = defaultVideoResolutionArray.map { "${it.width}x${it.height} (${it.formatAspectRatio()})" }
            .toMutableList().apply {

                add(0, getString(R.string.use_screen_resolution))

                if (selectedPosition == customResolutionPosition) {
                    val videoSize = settings.videoSize.replace("x", ":").split(":")
                    add(getString(R.string.custom_video_resolution_detail, videoSize[0], videoSize[1]))
                } else {
                    add(getString(R.string.custom_video_resolution))
                }
            }.toTypedArray()

        createDialogBuilder()
            .setTitle(R.string.video_size)
            .setSingleChoiceItems(allItems, selectedPosition) { dialogInterface, which ->

                if (which == 0) {
                    // Saves the even, long-side-first screen size built above.
                    settings.videoSize = defaultVideoSize
                    updateResolutionText()
                } else if (which == allItems.size - 1) {
                    dialogInterface.dismiss()
                    showCustomResolutionDialog()
                } else {
                    val videoSize = defaultVideoResolutionArray[which - 1]
                    settings.videoSize = "${videoSize.width}:${videoSize.height}"
                    updateResolutionText()
                }

                dialogInterface.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Divides both sides by their greatest common divisor; for example, 1920x1080 has divisor 120
     * and gives 16:9, and 1600x720 has divisor 80 and gives 20:9. A divisor of 0, which only
     * happens when both sides are 0, leaves the numbers as they are.
     */
    private fun Size.formatAspectRatio(): String {
        val z = gcd(this.width, this.height)

        val w: Int
        val h: Int

        if (z > 0) {
            w = this.width / z
            h = this.height / z
        } else {
            w = this.width
            h = this.height
        }

        return "$w:$h"
    }

    /**
     * Opens the file chooser at the stored videoDirectory; its result is handled by
     * fileChooserLauncher. The return value of getExternalFilesDir is unused, and an
     * IllegalArgumentException thrown anywhere in this block is logged, so the chooser does not
     * open.
     */
    private fun openFileChooser() {

        try {
            requireContext().getExternalFilesDir(null)
            val intent = Intent(requireContext(), FileChooserActivity::class.java)

            intent.putExtra("INIT_DIRECTORY_EXTRA", settings.videoDirectory)
            intent.putExtra("GET_ONLY_DIRECTORY_PATH_FILE_EXTRA", false)

            fileChooserLauncher.launch(intent)

        } catch (e: IllegalArgumentException) {
            Timber.d(e, "Error getExternalFilesDir")
        }
    }

    /**
     * Euclid's algorithm by recursion; a q of zero or less stops it and returns p. For example,
     * gcd(1920, 1080) passes through (1080, 840), (840, 240), (240, 120) and (120, 0), and returns
     * 120.
     */
    private fun gcd(p: Int, q: Int): Int {
        return if (q <= 0) {
            p
        } else {
            gcd(p = q, q = p % q)
        }
    }

    /**
     * The audio source row is made visible here only on Nougat or later, and the microphone note
     * is hidden on Android 10 or later. Every summary is filled from stored settings before the
     * listeners are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = VideoRecorderSettingsFragmentBinding.bind(view)

        if (MediaFileUtils.isNougatOrLater()) {
            binding.btnAudioSource.visibility = View.VISIBLE
        }

        if (MediaFileUtils.isAndroid10OrLater()) {
            binding.txtUseMic.visibility = View.GONE
        }

        updateDelayText()
        updateRecordingEngineText()
        updateResolutionText()
        updateBitRateText()
        updateFrameRateText()
        updateEncoderText()
        updateAudioSourceText()
        updateDirectoryPathText()

        // Only show sound recording as on when the microphone permission is still granted
        binding.btnSwitchRecordSound.isChecked = settings.recordSound &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED

        binding.pauseWhenScreenOffSwitch.isChecked = settings.pauseRecordingWhenScreenOff

        setClickListeners()
    }

    /**
     * Orders Size values by width divided by height.
     */
    private class AspectRatioComparator : Comparator<Size> {
        /**
         * Equal ratios return 0, so same-shaped sizes such as 1280x720 and 1920x1080 keep their
         * set order under the stable sortedWith.
         */
        override fun compare(size1: Size, size2: Size): Int {
            val aspectRatio1 = size1.width.toFloat() / size1.height.toFloat()
            val aspectRatio2 = size2.width.toFloat() / size2.height.toFloat()

            return aspectRatio1.compareTo(aspectRatio2)
        }
    }

    /**
     * Updates the width preview while the height is typed, making the input positive and even the
     * same way the OK handler does. Text that is not an int, such as a lone minus sign, throws,
     * and the catch leaves the label unchanged.
     */
    private inner class ResolutionTextWatcher(
        private val radioGroup: RadioGroup,
        private val screenRatio: Float,
        private val txtResolution: TextView
    ) : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable?) {

            if (editable.isNullOrEmpty()) return

            try {
                val vHeightInput = editable.toString().toInt().absoluteValue

                val vHeight = if (vHeightInput % 2 == 0) {
                    vHeightInput
                } else {
                    vHeightInput + 1
                }

                val ratioIndex = when (radioGroup.checkedRadioButtonId) {
                    R.id.btnRatio_4_3 -> RATIO_4_3
                    R.id.btnRatio_16_9 -> RATIO_16_9
                    else -> RATIO_DEVICE
                }

                setResolutionLabel(vHeight, ratioIndex, screenRatio, txtResolution)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The ratio indexes are saved in customVideoResolutionAspectRatio and mapped to the radio
     * buttons, so their values must stay fixed once stored. NORMAL_HEIGHT is the short side of the
     * computed 720-line size.
     */
    companion object {
        private const val NORMAL_HEIGHT = 720
        private const val RATIO_4_3 = 0
        private const val RATIO_16_9 = 1
        private const val RATIO_DEVICE = 2
    }
}
