/*
 * Inflates the stream layout and hands its WaveformSeekBar to the hosting StreamActivity, first to
 * set it up and then to bring its progress up to date.
 */
package com.melnofen.community.wcs.bottombar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.melnofen.community.wcs.R
import net.dorrilin.audioplayer.WaveformSeekBar

/**
 * Destination fragment_stream: shows the wave seek bar, set up by the hosting StreamActivity.
 */
class StreamFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.rewrite_stream_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val seekbar = view.findViewById<WaveformSeekBar>(R.id.waveSeekbar)
        // Throws ClassCastException if this fragment is hosted by anything other than
        // StreamActivity, since both calls below need that activity.
        val activity = requireActivity() as StreamActivity
        activity.setupWaveSeekbar(seekbar)
        activity.updateWaveSeekbarProgress(seekbar)
    }
}
