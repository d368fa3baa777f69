/*
 * Settings screen for the floating touch icon, with sliders for size, transparency and corner
 * rounding, and buttons to reset, pick a gallery image, pick an icon pack icon or choose a colour.
 * Each change is written to AppPreferences, shown on the preview view floatingIconDemo and pushed
 * to TouchIconService.instance when that is not null. A gallery image goes through pick, then
 * square crop, then save, and onActivityResult starts each step by request code. An icon pack
 * bitmap skips the crop. Saved images are written as floating_icon.png, and the preview is
 * reloaded from that file on a coroutine.
 */
package panel.theme

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.databinding.FloatingIconSettingsBinding
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.showToastText
import com.google.android.material.slider.Slider
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.activity.ColorPickerActivity
import com.sollazo.assistivetouch.service.TouchIconService
import com.sollazo9.iconpakagereader.activity.IconPackNameActivity
import com.soundcloud.android.crop.Crop
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TouchIconFragment : Fragment(R.layout.fragment_touch_icon_settings) {

    private lateinit var binding: FloatingIconSettingsBinding
    /**
     * Lazy, so requireContext is called only after the fragment is attached; the first use is in
     * onViewCreated.
     */
    private val settings by lazy { AppPreferences.getInstance(requireContext()) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FloatingIconSettingsBinding.bind(view)

        changeFloatingIcon()
        setIconAlpha(settings.touchTransparent)
        setDemoSize(settings.touchIconSize)
        showSizeValue(pxToDp(settings.touchIconSize))

        val minSize = resources.getDimensionPixelSize(R.dimen.touch_icon_min_size)
        // The slider holds the offset above minSize, not the size itself. Its value is set before
        // the listener is attached, so the initial value triggers no writes or service calls.
        binding.seekBarIconSize.value = (settings.touchIconSize - minSize).toFloat()
        binding.seekBarIconSize.addOnChangeListener { slider, value, fromUser -> onSizeChanged(minSize, slider, value, fromUser) }

        showAlphaValue(settings.touchTransparent)
        binding.seekBarTransparent.value = settings.touchTransparent.toFloat()
        binding.seekBarTransparent.addOnChangeListener { slider, value, fromUser -> onAlphaChanged(slider, value, fromUser) }

        showCornerValue(settings.floatingTouchIconCornerSize)
        binding.seekBarCorner.value = settings.floatingTouchIconCornerSize
        binding.seekBarCorner.addOnChangeListener { slider, value, fromUser -> onCornerChanged(slider, value, fromUser) }

        binding.btnResetDefault.setOnClickListener { onResetClick(it) }
        binding.btnFromGallery.setOnClickListener { onPickImageClick(it) }
        binding.btnFromIconPack.setOnClickListener { onIconPackClick(it) }
        binding.btnChangeFloatingIconColor.setOnClickListener { onColorPickClick(it) }
    }

    private fun onSizeChanged(minSize: Int, slider: Slider, value: Float, fromUser: Boolean) {
        // Example: a minSize of 100 px and a slider value of 50 give 150 px, which shows as 75 dp
        // on a screen with density 2.
        val sizeValue = (minSize + value).toInt()
        settings.touchIconSize = sizeValue
        showSizeValue(pxToDp(sizeValue))
        setDemoSize(sizeValue)
        // A null instance skips only the live update; the preference has already been stored.
        TouchIconService.instance?.setIconSize(sizeValue)
    }

    private fun onAlphaChanged(slider: Slider, value: Float, fromUser: Boolean) {
        val intVal = value.toInt()
        settings.touchTransparent = intVal
        showAlphaValue(intVal)
        setIconAlpha(intVal)
        TouchIconService.instance?.resetIconAlpha()
    }

    private fun onCornerChanged(slider: Slider, value: Float, fromUser: Boolean) {
        settings.floatingTouchIconCornerSize = value
        showCornerValue(value)
        updateCornerRadius(value)
        TouchIconService.instance?.applyIconShape(value)
    }

    private fun onResetClick(view: View) {
        // The string "default" is the marker changeFloatingIcon checks to draw the coloured shape
        // instead of loading a file.
        settings.savePathIconImage = "default"
        settings.touchIconColor = ContextCompat.getColor(requireContext(), R.color.touch_icon_color_default)
        applyDefaultIcon()
        TouchIconService.instance?.changeFloatingIcon()
    }

    private fun onPickImageClick(view: View) {
        // The result comes back as Crop.REQUEST_PICK and is forwarded to cropImage.
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Crop.REQUEST_PICK)
    }

    private fun onIconPackClick(view: View) {
        // Request code 8 must match the icon pack branch of onActivityResult, which reads the
        // bitmap extra.
        startActivityForResult(
            Intent(requireContext(), IconPackNameActivity::class.java),
            8
        )
    }

    private fun onColorPickClick(view: View) {
        // The value 13 is sent as both the extra and the request code, and it is matched by the
        // colour branch of onActivityResult.
        openColorPicker(13)
    }

    /**
     * A non-null bitmap takes priority over uri. If getBitmap returns null, nothing is saved, but
     * the preview is still reloaded.
     */
    private fun saveFloatingIcon(uri: Uri? = null, bitmap: Bitmap? = null) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Decoding and writing the PNG run on the IO dispatcher to keep them off the main
            // thread. An image that cannot be read leaves the icon as it was.
            val bmp = try {
                withContext(Dispatchers.IO) {
                    if (bitmap != null) {
                        MediaFileUtils.saveBitmap(bitmap, "floating_icon.png")
                        bitmap
                    } else {
                        MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)?.also {
                            MediaFileUtils.saveBitmap(it, "floating_icon.png")
                        }
                    }
                }
            } catch (e: IOException) {
                return@launch
            }
            // The bitmap is freed once written, and changeFloatingIcon(true) then reloads the
            // preview from the saved file and notifies the service.
            bmp?.recycle()
            changeFloatingIcon(true)
        }
    }

    private fun applyDefaultIcon() {
        // A stored colour of 0 is treated as unset and replaced by the default colour.
        val colorFloating = settings.touchIconColor.let {
            if (it == 0) ContextCompat.getColor(requireContext(), R.color.touch_icon_color_default) else it
        }
        val drawable = (ContextCompat.getDrawable(requireContext(), R.drawable.default_floating_icon) as GradientDrawable).apply {
            setSize(settings.touchIconSize, settings.touchIconSize)
            setColor(colorFloating)
        }
        binding.floatingIconDemo.background = drawable
        // Clearing the image lets the coloured background show; the file-based branch of
        // changeFloatingIcon does the reverse.
        binding.floatingIconDemo.setImageBitmap(null)
    }

    private fun showCornerValue(value: Float) {
        binding.txtCornerValue.text = getString(R.string.transparent_value, value.toInt())
    }

    private fun showSizeValue(value: Int) {
        binding.txtTouchSize.text = getString(R.string.touch_icon_size_value, value)
    }

    private fun showAlphaValue(value: Int) {
        binding.txtTransparentValue.text = getString(R.string.transparent_value, value)
    }

    private fun cropImage(source: Uri?) {
        // A null source, for example a pick result with no data, is ignored.
        source?.let {
            try {
                // The crop writes to a fixed file named "cropped" in the external cache, reused
                // for every crop, and asSquare makes the result square.
                val dest = Uri.fromFile(File(requireContext().externalCacheDir, "cropped"))
                startActivityForResult(Crop.of(source, dest).asSquare()
                    .getIntent(requireContext()), Crop.REQUEST_CROP)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    private fun openColorPicker(requestPaneCode: Int) {
        val intent = Intent(requireContext(), ColorPickerActivity::class.java)
            .putExtra("EXTRA_REQUEST_PANEL_NUMBER", requestPaneCode)
        startActivityForResult(intent, requestPaneCode)
    }

    private fun updateCornerRadius(radiusCornerDp: Float) {
        val shapeAppearanceModel = binding.floatingIconDemo
            .shapeAppearanceModel
            .toBuilder()
            .setAllCornerSizes((radiusCornerDp * 0.01f) * settings.touchIconSize / 2)
            .build()
        binding.floatingIconDemo.shapeAppearanceModel = shapeAppearanceModel
    }

    private fun changeFloatingIcon(updateService: Boolean = false) {
        if (settings.savePathIconImage == "default") {
            applyDefaultIcon()
        } else {
            // Decoding runs on the IO dispatcher, and the view updates after withContext run on
            // the main thread. The coroutine lives in the view lifecycle scope, so it is cancelled
            // if the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                // A missing icon file leaves the preview as it was.
                val bitmap = try {
                    withContext(Dispatchers.IO) {
                        // decodeStream returns null for an unreadable image, which leaves the
                        // preview with neither image nor background.
                        FileInputStream(File(settings.savePathIconImage, "floating_icon.png")).use { BitmapFactory.decodeStream(it) }
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    return@launch
                }
                binding.floatingIconDemo.setImageBitmap(bitmap)
                binding.floatingIconDemo.background = null
                if (updateService) TouchIconService.instance?.changeFloatingIcon()
            }
        }
        // Runs straight away rather than after the coroutine, so the preview's corners follow the
        // stored setting in both branches.
        updateCornerRadius(settings.floatingTouchIconCornerSize)
    }

    private fun setDemoSize(size: Int) {
        binding.floatingIconDemo.apply {
            // Assigning layoutParams back, rather than only changing their fields, makes the view
            // request a new layout at the new pixel size.
            layoutParams = layoutParams.apply {
                width = size
                height = size
            }
        }
    }

    private fun setIconAlpha(transparency: Int) {
        binding.floatingIconDemo.animate().apply {
            // Cancelling any running animation and using zero delay and duration applies the alpha
            // at once. For example, a transparency of 30 gives an alpha of 0.7.
            cancel()
            alpha(1f - (0.01f * transparency))
            startDelay = 0L
            duration = 0L
        }
    }

    /**
     * Uses the system density and truncates, so 150 px at density 2.625 gives 57 dp.
     */
    private fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A failed crop is reported by handleCropResult.
        if (requestCode == Crop.REQUEST_CROP && resultCode == Crop.RESULT_ERROR) data?.let { handleCropResult(resultCode, it) }
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The crop result comes back under Crop.REQUEST_CROP and is saved through
                // handleCropResult.
                Crop.REQUEST_PICK -> data?.let { cropImage(it.data) }
                Crop.REQUEST_CROP -> data?.let { handleCropResult(resultCode, it) }
                // color picker
                13 -> {
                    // The chosen colour is not read from the result; applyDefaultIcon takes it
                    // from settings.
                    applyDefaultIcon()
                    TouchIconService.instance?.changeFloatingIcon()
                }
                // icon pack
                8 -> data?.let { saveFloatingIcon(null, it.getParcelableExtra<Bitmap>("ICON_PACK_BITMAP_ICON_EXTRA") ?: return) }
            }
        }
    }

    private fun handleCropResult(resultCode: Int, data: Intent) {
        when (resultCode) {
            // A null output URI saves nothing.
            Activity.RESULT_OK -> Crop.getOutput(data)?.let { saveFloatingIcon(it) }
            Crop.RESULT_ERROR -> Crop.getError(data).message?.let { requireContext().showToastText(it) }
        }
    }

}
