package com.melrolia.near.fragment;

import android.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class CommonFragment extends Fragment {
}
