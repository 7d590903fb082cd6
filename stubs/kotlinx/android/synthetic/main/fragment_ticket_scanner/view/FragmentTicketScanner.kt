// Stand-in for the accessors the Kotlin Android Extensions plugin generated for
// fragment_ticket_scanner (its served jar fails in kotlin-maven-plugin).
package kotlinx.android.synthetic.main.fragment_ticket_scanner.view

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.camera.view.PreviewView
import uk.co.solrinex.R

val View.qrScanner: PreviewView get() = findViewById(R.id.qrScanner)
val View.torchButton: ImageButton get() = findViewById(R.id.torchButton)
val View.cameraDeniedTitle: TextView get() = findViewById(R.id.cameraDeniedTitle)
val View.cameraDeniedMessage: TextView get() = findViewById(R.id.cameraDeniedMessage)
val View.howTo: TextView get() = findViewById(R.id.howTo)
