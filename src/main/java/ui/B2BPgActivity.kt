package ui

import androidx.appcompat.app.AppCompatActivity

/** The pay screen. */
class B2BPgActivity : AppCompatActivity()
