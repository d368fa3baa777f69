/*
 * Lets the user pick a color for one of three targets, chosen by the EXTRA_REQUEST_PANEL_NUMBER
 * extra, and writes the result straight into AppPreferences. The picker opens on the target's
 * current color. The opacity bar reads and saves the shared opacity preference as it moves. Both
 * buttons save, then finish with RESULT_OK. The reset button is shown only for targets 12 and 13.
 */
package com.sollazo.assistivetouch.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.databinding.ColorPickerBinding
import app.util.AppPreferences
import com.sollazo.assistivetouch.R

class ColorPickerActivity : AppCompatActivity() {

    private lateinit var binding: ColorPickerBinding

    private val settings: AppPreferences by lazy {
        AppPreferences.getInstance(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ColorPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 11: panel, 12: action icon, 13: touch icon
        val requestPanel =
            intent.getIntExtra("EXTRA_REQUEST_PANEL_NUMBER", 11)

        // Any value other than 11 or 13, including 12 or an unknown code, falls back to the action
        // icon color.
        when (requestPanel) {
            11 -> binding.colorPicker.setOldCenterColor(settings.panelColor)
            13 -> binding.colorPicker.setOldCenterColor(settings.touchIconColor)
            else -> binding.colorPicker.setOldCenterColor(settings.iconActionColor)
        }

        binding.opacityBar.setOpacity(settings.opacity)
        // Opacity is saved on every change, even if the user then leaves without pressing either
        // button.
        binding.opacityBar.setOnOpacityChangedListener { opacity ->
            settings.opacity = opacity
        }

        if (requestPanel == 12
            || requestPanel == 13
        ) {
            binding.btnResetDefault.visibility = View.VISIBLE
        }

        // Attaching the saturation/value and opacity bars links them to the picker, so moving them
        // changes the picker's color.
        binding.colorPicker.addSVBar(binding.svBar)
        binding.colorPicker.addOpacityBar(binding.opacityBar)

        binding.btnChangeColor.setOnClickListener {
            binding.colorPicker.setOldCenterColor(binding.colorPicker.color)
            when (requestPanel) {
                11 -> {
                    settings.panelColor = binding.colorPicker.color
                    // Choosing a panel color also sets the panel image path to "default". The
                    // touch icon branch does the same for its image path.
                    settings.savePathPanelImage = "default"
                }
                13 -> {
                    settings.touchIconColor = binding.colorPicker.color
                    settings.savePathIconImage = "default"
                }
                else -> settings.iconActionColor = binding.colorPicker.color
            }
            // RESULT_OK tells the caller that a color preference was written.
            setResult(Activity.RESULT_OK)
            finish()
        }

        binding.btnResetDefault.setOnClickListener {
            if (requestPanel == 13) {
                settings.touchIconColor = ContextCompat.getColor(this, R.color.touch_icon_color_default)
            } else {
                // Resetting the action icon stores 0, whereas resetting the touch icon stores the
                // resource default color.
                settings.iconActionColor = 0
            }
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
