/*
 * A support-library Fragment that adds no members of its own.
 */
package com.solteria.carkit.common;


public class BaseFragment extends android.support.v4.app.Fragment {

}
