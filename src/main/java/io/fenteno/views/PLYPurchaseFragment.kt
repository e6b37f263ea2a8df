package io.fenteno.views

import androidx.fragment.app.Fragment

/** A screen of the user's purchases, given by [io.fenteno.ext.Fenteno.subscriptionsFragment]. */
abstract class PLYPurchaseFragment : Fragment()
