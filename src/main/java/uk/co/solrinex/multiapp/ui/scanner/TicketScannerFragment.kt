/*
 * Shows a back-camera preview, scans QR codes and opens the result screen with the first code
 * read. onCreateView finds the preview view and makes a single-thread executor for frame analysis.
 * onResume asks for camera permission once per fragment instance and, once it is granted, shows
 * the scanner views and starts the camera. startCamera resets the torch and QR state, then binds a
 * preview and an analysis use case to this fragment's lifecycle once the camera provider is ready.
 * Each decoded string goes to QRCodeRead, which acts only while no code is held, and the torch
 * button toggles the flash and swaps its colours.
 */
package uk.co.solrinex.multiapp.ui.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import kotlinx.android.synthetic.main.fragment_ticket_scanner.view.*
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.ui.base.BaseFragmentWithoutViewModel
import uk.co.solrinex.multiapp.ui.checker.main.navigateSafe
import uk.co.solrinex.multiapp.util.visibleIf

class TicketScannerFragment : BaseFragmentWithoutViewModel(R.layout.fragment_ticket_scanner) {

    private val logTag = "TicketScannerFragment"

    /**
     * Frame analysis runs on this executor; it is created in onCreateView and shut down in
     * onDestroyView.
     */
    private lateinit var cameraExecutor: ExecutorService

    private lateinit var previewView: PreviewView
    /**
     * Stays null until binding succeeds in the provider listener, and torch clicks are ignored
     * while it is null.
     */
    private var camera: Camera? = null

    private val cameraPermissionRequest = 1
    /**
     * Set once the request is sent, so later onResume calls never ask again, even after a denial.
     */
    private var cameraPermissionAsked = false

    /**
     * Holds the first value read; while it is non-empty, later reads are ignored, so one scan
     * gives one navigation.
     */
    private var QRCode: String? = null

    private var torchIsOn: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        FirebaseCrashlytics.getInstance().setCustomKey("Fragment", "Scanner")
        val root = super.onCreateView(inflater, container, savedInstanceState)!!

        previewView = root.findViewById(R.id.qrScanner)
        cameraExecutor = Executors.newSingleThreadExecutor()

        return root
    }

    private fun startCamera() {
        // Each start binds the camera afresh with the torch off, so the flag is reset to match.
        torchIsOn = false
        // Clearing the code lets a new scan navigate again after the user returns, because
        // onResume restarts the camera.
        QRCode = null
        val cameraProviderFuture =
            ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main thread once the provider is ready, so binding and view
        // changes happen there.
        cameraProviderFuture.addListener({
            val cameraProvider =
                cameraProviderFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            val imageAnalyzer = QRImageAnalyzer { qrCode -> QRCodeRead(qrCode) }
            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so each scan
            // uses the newest frame rather than a backlog.
            val useCases = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()

            useCases.setAnalyzer(cameraExecutor, imageAnalyzer)

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Removes the use cases bound by an earlier start, because startCamera runs again
                // on every resume.
                cameraProvider.unbindAll()
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, useCases)
                // The torch button is shown only when the bound back camera reports a flash unit.
                visibleIf(requireView().torchButton, camera!!.cameraInfo.hasFlashUnit())
            } catch (exc: Exception) {
                // A failed bind is only printed, and camera keeps its earlier value.
                exc.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(requireContext()))
        // Runs at once, before the listener has bound the camera; clicks in that gap hit the null
        // check.
        setUpTorchButton()
    }

    override fun onResume() {
        super.onResume()
        if (hasCameraPermission()) {
            setView(true)
            createCameraSource()
        } else {
            if (!cameraPermissionAsked) {
                Log.w(logTag, "Camera permission is not granted. Requesting permission")
                // The request code lets onRequestPermissionsResult ignore results from other
                // requests.
                requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequest)
                cameraPermissionAsked = true
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onCreateView makes a new executor for each view.
        cameraExecutor.shutdown()
    }

    private fun hasCameraPermission() = ActivityCompat.checkSelfPermission(
        requireContext(),
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Shows either the denial title and message or the scanner with its how-to hint, never both.
     */
    private fun setView(cameraEnabled: Boolean) {
        visibleIf(requireView().cameraDeniedTitle, !cameraEnabled)
        visibleIf(requireView().cameraDeniedMessage, !cameraEnabled)

        visibleIf(requireView().qrScanner, cameraEnabled)
        visibleIf(requireView().howTo, cameraEnabled)
    }

    fun setUpTorchButton() {
        requireView().torchButton.setOnClickListener {
            if (camera == null) return@setOnClickListener
            // The flag is flipped before enableTorch, so the button colours follow the requested
            // state.
            torchIsOn = !torchIsOn
            camera!!.cameraControl.enableTorch(torchIsOn)
            val white = ColorStateList.valueOf(resources.getColor(R.color.white))
            val primary = ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
            // On, the button is white with a primary-coloured icon; off, the two colours swap.
            if (torchIsOn) {
                requireView().torchButton.backgroundTintList = white
                requireView().torchButton.imageTintList = primary
            } else {
                requireView().torchButton.backgroundTintList = primary
                requireView().torchButton.imageTintList = white
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode != cameraPermissionRequest) return

        // Only a denial or an empty result (a cancelled request) changes the view here, switching
        // to the denial text.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        } else {
            Log.w(logTag, "Camera permission not granted")
            setView(false)
        }
    }

    fun QRCodeRead(qrUrl: String) {
        // Only the first code since the last startCamera navigates; a code seen in several frames
        // in a row gives a single navigation.
        if (QRCode.isNullOrEmpty()) {
            QRCode = qrUrl
            view?.findNavController()?.navigateSafe(
                R.id.showScanResult,
                Bundle().apply {
                    // The argument key comes from a string resource, read through the activity.
                    putString(requireActivity().getString(R.string.argument_qr_url), qrUrl)
                }
            )
        }
    }

    private fun createCameraSource() {
        startCamera()
    }
}
