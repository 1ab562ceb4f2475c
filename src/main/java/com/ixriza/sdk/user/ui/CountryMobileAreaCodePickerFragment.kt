/*
 * Shows a searchable list of countries with mobile area codes and hands the tapped one back
 * through mobileViewModel.pickerCountryLiveData. setup opens the country database, wires up the
 * search box, list and back button, and then loads the grouped list. Typed text goes through a
 * BehaviorSubject, debounced by 300 ms, into either a full reload or a search. countriesLiveData
 * pushes each result into the adapter. goBack is the single exit path: it closes the database,
 * hides the keyboard, may slide the root view off screen, and then close publishes the selection
 * and finishes the fragment.
 */
package com.ixriza.sdk.user.ui

import android.animation.ObjectAnimator
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getScreenHeight
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.SearchInputView
import com.ixriza.sdk.user.ui.adapter.CountryPickerAdapter
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Pick you mobile area code from country
 */
class CountryMobileAreaCodePickerFragment : BaseUCFragment() {

    /**
     * Read once from the arguments under a StringFog-decoded key, and empty when the bundle or
     * value is missing. resetDimension and goBack compare it to choose the dialog-style size and
     * whether to show the previous back-stack entry.
     */
    private val fragmentSource by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    /**
     * Guards goBack so a second tap on back or on an item during the exit animation does nothing;
     * only onDestroyView resets it.
     */
    private var hasGoBack = false
    private val disposable: CompositeDisposable = CompositeDisposable()
    private var adapter: CountryPickerAdapter? = null
    /**
     * Holds the latest search text; the LATEST strategy on the Flowable below drops intermediate
     * values when the consumer lags.
     */
    private val _textInput: BehaviorSubject<String> = BehaviorSubject.create()
    private val textInput: Flowable<String> = _textInput.toFlowable(BackpressureStrategy.LATEST)
    /**
     * Stays null unless an item was tapped, so close publishes null when the user leaves with the
     * back button.
     */
    private var currentSelectedAreaCodeInfo: CountryMobileAreaCodeInfo? = null
    /**
     * The previous RecyclerView scroll state, which scrollChangeListener reads before overwriting
     * it.
     */
    private var currentScrollState = 0

    override fun layoutId(): Int {
        return R.layout.uc_coutry_mobile_area_code_picker
    }

    override fun setup() {
        countryViewModel.openDatabase()
        if (isLandscape) {
            hideTitle()
            // When the tag matches, the root starts one screen height above its place and fully
            // transparent, so onResume can bring it back in.
            if (StringFog.decrypt("") == tag) {
                mRootView?.scrollY = -requireActivity().getScreenHeight()
                mRootView?.alpha = 0f
            }
            // Consumes touches on the content panel so they never reach the root listener below.
            requireView().findViewById<LinearLayout>(R.id.llContent)?.setOnTouchListener { v, _ ->
                v.performClick()
                true
            }
            // Touches outside the panel hide the keyboard on press and are always consumed.
            mRootView?.setOnTouchListener { _, event ->
                if (keyboardVisible && event.action == MotionEvent.ACTION_DOWN) {
                    clearFocus()
                }
                true
            }
        }

        requireView().findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            goBack()
        }

        requireView().findViewById<SearchInputView>(R.id.searchView)?.editText?.let {
            it.hint = getStringById(R.string.sdk_choose_country_search_placeholder_title)
        }

        requireView().findViewById<SearchInputView>(R.id.searchView)
            ?.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
                override fun onAfterTextChanged(text: String?) {
                    // Null text becomes empty, so the subscriber reloads the full list instead of
                    // searching.
                    _textInput.onNext(text ?: "")
                }
            })

        requireView().findViewById<SearchInputView>(R.id.searchView)?.setImeActionSearch(object :
            BaseInputView.EditTextImeActionListener {
            // Pressing the search key skips the debounce and searches at once.
            override fun onEditorAction() {
                closeInput(this@CountryMobileAreaCodePickerFragment)
                val searchView = requireView().findViewById<SearchInputView>(R.id.searchView)
                filterCountry(searchView?.text)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rvCountry)?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            adapter = CountryPickerAdapter(requireContext(), object : ItemClickListener<CountryMobileAreaCodeInfo> {
                override fun onItemClicked(position: Int, item: CountryMobileAreaCodeInfo) {
                    currentSelectedAreaCodeInfo = item
                    goBack()
                    // goBack may call close synchronously, so the selection can be published
                    // before it is saved as the last selected country.
                    CountryManager.getInstance().saveLastSelectCountry(item)
                }
            })
            recyclerView.adapter = adapter
            // Removing the listener first keeps it from being registered twice if setup runs again
            // on the same list.
            recyclerView.removeOnScrollListener(scrollChangeListener)
            recyclerView.addOnScrollListener(scrollChangeListener)
        }

        // Both full reloads and searches arrive here; an empty list shows the empty hint and a
        // non-empty one hides it.
        countryViewModel.countriesLiveData.observe(this) { list ->
            adapter?.changeData(list)
            requireView().findViewById<TextView>(R.id.tvEmptyHint)?.let {
                it.visibility = if (list.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        }

        // Typing "a", "ar", "arg" within 300 ms yields one emission, "arg", so only one search
        // runs; clearing the box reloads the grouped list.
        disposable.add(
            textInput.debounce(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (TextUtils.isEmpty(it)) {
                        initData()
                    } else {
                        filterCountry(it)
                    }
                })
        initData()
    }

    override fun resetDimension() {
        // The side is 95% of screen height in landscape and 91% of screen width otherwise. For
        // example, a 1080 px height gives 1026 px, set as both width and height, so the panel is
        // square.
        if (StringFog.decrypt("") == fragmentSource || isLandscape) {
            val height = if (isLandscape) {
                requireActivity().getScreenHeight() * 0.95
            } else {
                requireActivity().getScreenWidth() * 0.91
            }
            requireView().findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.height = height.toInt()
            requireView().findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.width = height.toInt()
            setContentBackground(R.drawable.uc_login_dialog_bg)
            setRootBackgroundColor(R.color.uc_dialog_mask)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs only when setup moved the root off screen: it scrolls the root back to y 0 and
        // animates the decoded property to 1.
        if (StringFog.decrypt("") == tag && mRootView != null) {
            if (mRootView?.scrollY != 0) {
                ScrollerViewHelper.startScrollByY(
                    mRootView!!, 0,
                    animators = *arrayOf(ObjectAnimator.ofFloat(mRootView, StringFog.decrypt(""), 1F))
                )
            }
        }
    }

    private fun initData() {
        val hotCountryTitle = getStringById(R.string.sdk_choose_country_hot_title)
        val allCountryTitle = getStringById(R.string.sdk_choose_country_all_title)
        // The two titles let the view model label the hot and all sections of the grouped list.
        countryViewModel.allCountriesGroup(hotCountryTitle, allCountryTitle)
    }

    private fun filterCountry(keyword: String?) {
        // A null or empty keyword leaves the current list unchanged.
        if (keyword.isNullOrEmpty()) {
            return
        }
        countryViewModel.searchCountries(keyword)
    }

    private val scrollChangeListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Because the check uses the previous state, the keyboard hides when a scroll starts
            // from rest, not on later state changes.
            if (keyboardVisible && currentScrollState == RecyclerView.SCROLL_STATE_IDLE) {
                clearFocus()
            }
            currentScrollState = newState
        }
    }

    private fun clearFocus() {
        closeInput(this)
        requireView().findViewById<SearchInputView>(R.id.searchView)?.editText?.clearFocus()
    }

    /**
     * Runs the exit once. It either animates the root up one screen height and calls close when
     * the animation ends, or calls close right away.
     */
    private fun goBack() {
        if (hasGoBack) {
            return
        }
        hasGoBack = true
        countryViewModel.closeDatabase()
        clearFocus()
        if (StringFog.decrypt("") == fragmentSource) {
            showPreviousFromBackStack(this)
        }
        if (StringFog.decrypt("") == tag && mRootView != null) {
            ScrollerViewHelper.startScrollByY(
                mRootView!!, -requireActivity().getScreenHeight(),
                listener = object : ScrollerViewHelper.ScrollerAnimatorListener {
                    override fun onAnimationStart() {

                    }

                    override fun onAnimationEnd() {
                        close()
                    }
                },
                animators = *arrayOf(ObjectAnimator.ofFloat(mRootView, StringFog.decrypt(""), 0F))
            )
        } else {
            close()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resetting the flag lets a recreated view exit again; clearing the disposable stops
        // pending debounced searches from reaching a destroyed view.
        hasGoBack = false
        disposable.clear()
    }

    private fun close() {
        // Publishes the tapped item, or null, before finishing the fragment.
        mobileViewModel.pickerCountryLiveData.value = currentSelectedAreaCodeInfo
        finish(this@CountryMobileAreaCodePickerFragment)
    }
}
