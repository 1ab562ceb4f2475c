package com.ixriza.im.chat.ui;

import androidx.fragment.app.Fragment;

/**
 * A chat screen. The message view holders are built for one, and reach their view models through
 * it.
 */
public class IMBaseFragment extends Fragment {
}
