/*
 * Builds one autocomplete search field per configured search request, keeps the entered terms in
 * preferences under their field index, and runs the search on a background task started by Enter
 * or by picking a suggestion. The task first tries a whole-word lookup for each non-empty field,
 * which returns at once on any hit; otherwise it scores pages from a postings index per product,
 * merges the fields' results, then adds keyword hits from feed content. A watchdog task polls the
 * search and sets its timed-out flag, and the search loops check that flag or cancellation between
 * steps. Results are grouped into sections by product type and either listed or, for a single
 * product, opened directly.
 */
package at.welrefen.lindeonline.search;

import android.app.Fragment;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import at.welrefen.lindeonline.AppConfig;
import at.welrefen.lindeonline.MainActivity;
import at.welrefen.lindeonline.Navigator;
import at.welrefen.lindeonline.R;
import at.welrefen.lindeonline.SectionAdapter;
import at.welrefen.lindeonline.XaverApplication;
import at.welrefen.lindeonline.database.FeedContentTable;
import at.welrefen.lindeonline.database.LexikonIndex;
import at.welrefen.lindeonline.database.LexikonPostings;
import at.welrefen.lindeonline.database.Pages;
import at.welrefen.lindeonline.database.Products;
import at.welrefen.lindeonline.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The field lists, the configured requests and the preference keys are all matched by position, so
 * field i always belongs to request i and to key "searchfield.i.enteredSearchTerm".
 */
public class SearchFragment extends Fragment {


    private static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * The most recently started search; it is replaced on every new search, and
     * SearchTask.onCancelled compares against it to tell whether a newer search took over.
     */
    SearchTask searchTask = null;

    /**
     * Kept from onCreateView so that onActivityCreated can find the container for the search
     * fields.
     */
    private View rootView;

    /**
     * The first three columns are read by fixed index in searchProductPages (0 id, 1 page name, 2
     * fallback title), so their order must not change.
     */
    private static final String[] PAGE_PROJECTION = new String[]{
            "id as _id",
            "pagename",
            "pagetitle",
    };
    /**
     * Built in onCreateView from PAGE_PROJECTION and reused by every page title lookup.
     */
    private String[] pageProjection;

    /**
     * collectPageHits reads guid at index 1, content at index 3 and uses index 2 as the fallback
     * title column, so this order is relied on.
     */
    private static final String[] CONTENT_PROJECTION = new String[]{
            "guid as _id",
            "guid",
            "title",
            "content",
            "date",
    };

    private static final String[] WORD_PROJECTION = new String[]{
            "id as _id",
            "word",
    };

    /**
     * readPostings reads the blob at index 0, the matched word at index 1 and the weight value at
     * index 2.
     */
    private static final String[] POSTING_PROJECTION = new String[]{
            "postings",
            "word",
            "ief"
    };

    /**
     * Parallel to searchFields: each entry is the inflated row that holds the text field at the
     * same index.
     */
    List<View> searchFieldViews = new ArrayList<>();

    List<MultiAutoCompleteTextView> searchFields = new ArrayList<>();

    /**
     * Only set for the first field, which receives focus on creation; onStart uses it to reopen
     * the keyboard.
     */
    private MultiAutoCompleteTextView lastFocusedField = null;

    /**
     * Cancelling with interruption lets a running database step end early; the search loops also
     * poll isCancelled through isStopped.
     */
    final void cancelSearch() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    /**
     * Loops over the row count and stores each field's text, so an emptied field is saved as an
     * empty string rather than left at its old value.
     */
    final void saveSearchTerms() {
        for (int i = 0; i < searchFieldViews.size(); i++) {
            MultiAutoCompleteTextView editText = searchFields.get(i);
            String searchTerm = editText.getText().toString();
            // commit writes synchronously on the UI thread, so the terms are stored before the
            // search task reads the requests.
            XaverApplication.preferences.edit().putString(
                    String.format("searchfield.%d.enteredSearchTerm", i),
                    searchTerm).commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the saved terms into the shared request objects before the fields are built, so
        // each field below can be prefilled from request.searchTerm; a missing key yields null.
        int i = 0;
        for (AppConfig.SearchRequest request : XaverApplication.getConfig().search.requests) {
            request.searchTerm =
                    XaverApplication.preferences.getString(
                            String.format("searchfield.%d.enteredSearchTerm", i++),
                            null);
        }

        final List<AppConfig.SearchRequest> requests =
                XaverApplication.getConfig().search.requests;
        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.searchFieldsLayout);
        i = 0;
        // The counter i is 1-based here, so i == 1 marks the first request and its field.
        for (final AppConfig.SearchRequest request : requests) {
            i++;
            // Inflated without a parent so the row can be added to the layout explicitly at the
            // end of this loop.
            View fieldLayout = getActivity().getLayoutInflater().inflate(R.layout.searchfieldlayout, null);
            final MultiAutoCompleteTextView searchText = (MultiAutoCompleteTextView) fieldLayout.findViewById(R.id.search_text);
            TextInputLayout label = (TextInputLayout) fieldLayout.findViewById(R.id.searchfield_floating_label);
            label.setHint(request.hint);
            // The field's tokenizer uses the request's own tokenizer config, the same one the
            // search later uses to split the term.
            searchText.setTokenizer(new DelimitedTokenizer(request.tokenizerConfig, DelimitedTokenizer.defaultDelimiters));
            // Focus moving from one field to another fires a lose-focus event on the old field, so
            // all fields are scanned rather than trusting the focused flag, and the keyboard is
            // hidden only when none is focused.
            searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    // Tastatur nur zeigen, solange eines der Suchfelder den Fokus hat
                    ViewGroup layout = (ViewGroup) getActivity().findViewById(R.id.searchFieldsLayout);
                    // The lookup goes through the activity, so a layout that is no longer present
                    // simply skips the keyboard handling.
                    if (layout != null) {
                        boolean anyFieldFocused = false;
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            View searchfieldview = layout.getChildAt(i);
                            MultiAutoCompleteTextView searchTextField = (MultiAutoCompleteTextView) searchfieldview.findViewById(R.id.search_text);
                            if (searchTextField.isFocused()) {
                                anyFieldFocused = true;
                            }
                        }
                        if (!anyFieldFocused) {
                            AppUtils.hideKeyboard(getActivity());
                        }
                        else {
                            AppUtils.showKeyboard(getView(), getActivity());
                        }
                    }
                }
            });
            searchText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    boolean handled = false;
                    // The key listener runs before the field handles the key, so a delete on a
                    // field with one character or none will leave it empty; the highlight query is
                    // cleared for that case.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_DEL &&
                            view instanceof MultiAutoCompleteTextViewCustom) {
                        MultiAutoCompleteTextViewCustom editText = (MultiAutoCompleteTextViewCustom) view;
                        if (editText.getText().toString().length() <= 1) {
                            XaverApplication.getPageHighlighter().query = null;
                        }
                    }
                    // Enter copies every field's text into its request, so the background task
                    // sees all fields, not only the one that got the key.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Hintergrund-Suche abbrechen, neu starten
                        cancelSearch();
                        final List<AppConfig.SearchRequest> requests = XaverApplication.getConfig().search.requests;
                        boolean isAnyFieldNotEmpty = false;
                        for (int i = 0; i < searchFieldViews.size(); i++) {
                            MultiAutoCompleteTextView editText = searchFields.get(i);
                            String searchTerm = editText.getText().toString();
                            requests.get(i).searchTerm = searchTerm;
                            if (!TextUtils.isEmpty(searchTerm)) {
                                isAnyFieldNotEmpty = true;
                            }
                        }
                        // With all fields empty nothing is saved and no search starts, but Enter
                        // is still consumed below.
                        if (isAnyFieldNotEmpty) {
                            saveSearchTerms();
                            AppUtils.hideKeyboard(getActivity());
                            for (MultiAutoCompleteTextView field : searchFields) {
                                field.dismissDropDown();
                            }
                            searchTask = new SearchTask();
                            // Runs on the thread pool because the watchdog is started with
                            // execute, which uses the serial executor; on the same serial queue
                            // the watchdog would only run after the search had finished.
                            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            int timeoutSeconds = XaverApplication.getConfig().search.timeoutSeconds;
                            if (timeoutSeconds > 0) {
                                // The watchdog only raises the flag; the search notices it at its
                                // next isStopped check and finishes with the hits found so far.
                                new TimeoutWatchdog(searchTask, timeoutSeconds) {
                                    @Override
                                    public void onTimeout(AsyncTask<?, ?, ?> task) {
                                        if (task instanceof SearchTask) {
                                            ((SearchTask) task).timedOut = true;
                                        }
                                    }
                                }.execute();
                            }
                        }
                        // Enter is reported as handled whether or not a search starts, so the
                        // field never receives the key itself.
                        handled = true;
                    }
                    return handled;
                }
            });
            // Choosing a suggestion runs the same steps as Enter, so a picked entry starts the
            // search at once.
            searchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Hintergrund-Suche abbrechen, neu starten
                    cancelSearch();
                    final List<AppConfig.SearchRequest> requests = XaverApplication.getConfig().search.requests;
                    boolean isAnyFieldNotEmpty = false;
                    for (int i = 0; i < searchFieldViews.size(); i++) {
                        MultiAutoCompleteTextView editText = searchFields.get(i);
                        String searchTerm = editText.getText().toString();
                        requests.get(i).searchTerm = searchTerm;
                        if (!TextUtils.isEmpty(searchTerm)) {
                            isAnyFieldNotEmpty = true;
                        }
                    }
                    if (isAnyFieldNotEmpty) {
                        saveSearchTerms();
                        AppUtils.hideKeyboard(getActivity());
                        for (MultiAutoCompleteTextView field : searchFields) {
                            field.dismissDropDown();
                        }
                        searchTask = new SearchTask();
                        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        int timeoutSeconds = XaverApplication.getConfig().search.timeoutSeconds;
                        if (timeoutSeconds > 0) {
                            new TimeoutWatchdog(searchTask, timeoutSeconds) {
                                @Override
                                public void onTimeout(AsyncTask<?, ?, ?> task) {
                                    if (task instanceof SearchTask) {
                                        ((SearchTask) task).timedOut = true;
                                    }
                                }
                            }.execute();
                        }
                    }
                }
            });

            // Threshold vorübergehend hochsetzen, damit das Vorbelegen des Textes
            // keine Vorschlagsliste öffnet.
            int threshold = searchText.getThreshold();
            // The original threshold is put back right after setText, so typing afterwards opens
            // suggestions as configured.
            searchText.setThreshold(1000);
            searchText.setText(request.searchTerm);
            searchText.setThreshold(threshold);

            // Only the first field gets focus and the cursor placed at the end of its prefilled
            // text.
            if (i == 1) {
                // Das erste Feld bekommt einen CursorAdapter, alle weiteren einen WordAdapter.
                searchText.setAdapter(
                        new AutoCompleteCursorAdapter(getActivity(), request));
                searchText.requestFocus();
                lastFocusedField = searchText;
                searchText.setSelection(searchText.getText().length());
            }
            else {
                searchText.setAdapter(
                        new AutoCompleteWordAdapter(getActivity(), request));
            }
            // Added before the row view, in the same order as the requests, keeping the index
            // pairing with searchFieldViews.
            searchFields.add(searchText);

            ((TextView) fieldLayout.findViewById(R.id.clear_button))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing stops a running search first, then stores the empty term,
                            // so a restart of the screen does not prefill the old text.
                            cancelSearch();
                            searchText.setText("");
                            saveSearchTerms();
                            // Clearing the highlight query stops pages from marking the removed
                            // term.
                            XaverApplication.getPageHighlighter().query = null;
                            searchText.requestFocus();
                            AppUtils.showKeyboard(searchText, getActivity());
                        }
                    });

            // Rows are appended in request order, which is also the order the focus listener
            // scans.
            layout.addView(fieldLayout);
            searchFieldViews.add(fieldLayout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search, container, false);
        ((TextView) rootView.findViewById(R.id.section_title)).setText(R.string.navigation_search);
        this.rootView = rootView;

        // Computed here, before onActivityCreated, so it exists before any search can run.
        pageProjection = Pages.getColumnsWithExtras(PAGE_PROJECTION);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first field is ever remembered, so the keyboard reopens for it when the
        // fragment becomes visible again.
        if (lastFocusedField != null) {
            AppUtils.showKeyboard(lastFocusedField, getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.hideKeyboard(getActivity());
    }

    /**
     * Base type for every result row; sorting uses the ordering below, and productId is filled in
     * when hits are wrapped in ProductHits.
     */
    public static class ScoredHit implements Comparable {
        public String title = "";
        public String content = null;
        public double score = 0;
        // Set by ProductHits, so a hit list row can open its page in that product.
        public String productId;

        /**
         * title starts as an empty string so the title comparison in compareTo works even for hits
         * whose title was never set.
         */
        public ScoredHit(double score) {
            this.score = score;
        }

        /**
         * Orders by score descending, then title ascending: scores 5 and 3 put the 5 first, and
         * two hits scoring 2.0 titled "Apfel" and "Birne" come out in that order. Comparing
         * against anything that is not a ScoredHit throws ClassCastException.
         */
        @Override
        public int compareTo(Object another) {
            ScoredHit other = (ScoredHit) another;
            // Score: absteigende Reihenfolge
            int result = Double.valueOf(other.score).compareTo(score);
            if (result == 0) {
                // Titel: aufsteigende Reihenfolge
                result = title.compareTo(other.title);
            }
            return result;
        }

        /**
         * The title is what an adapter showing the hit by its string form displays.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * A feed document hit; its score is fixed at 1.0, so these hits never differ by score, only by
     * title.
     */
    public static final class DocumentHit extends ScoredHit {

        /**
         * The document's guid, which also keys the map in collectPageHits.
         */
        public String guid;

        public DocumentHit() {
            super(1.0);
        }
    }

    /**
     * A hit on an indexed page; the score starts from the first posting and grows as more
     * postings, words or an exact title match add to it.
     */
    public static final class PageHit extends ScoredHit {

        public long pageId;
        public String pageName;

        public PageHit(long pageId, double score) {
            super(score);
            this.pageId = pageId;
        }

        /**
         * Linear scan returning the first hit with that id, or null; called inside loops, so cost
         * grows with the square of the hit count.
         */
        public static PageHit findById(List<PageHit> pageHits,
                                       long pageId) {
            for (PageHit ph : pageHits) {
                if (ph.pageId == pageId) {
                    return ph;
                }
            }
            return null;
        }

        /**
         * Ids come out in list order and may repeat if the list holds duplicates.
         */
        public static List<Long> collectIds(List<PageHit> pageHits) {
            List<Long> ids = new ArrayList<>();
            for (PageHit ph : pageHits) {
                ids.add(ph.pageId);
            }
            return ids;
        }
    }

    /**
     * Groups the hits found in one product; hits is replaced wholesale during merging rather than
     * edited in place.
     */
    public static final class ProductHits {

        public final Products.Product product;
        public List<ScoredHit> hits;

        /**
         * Stamps the product id onto each hit and keeps the given list itself, so later changes to
         * that list show through.
         */
        public ProductHits(Products.Product product, List<ScoredHit> hits) {
            this.product = product;
            this.hits = hits;
            for (ScoredHit hit : hits) {
                hit.productId = product.id;
            }
        }

        /**
         * Matches by product id equality and returns the first match, or null when the product is
         * not in the list.
         */
        public static ProductHits findByProductId(List<ProductHits> products,
                                                  String productId) {
            for (ProductHits productHits : products) {
                if (productHits.product.id.equals(productId)) {
                    return productHits;
                }
            }
            return null;
        }

        /**
         * Keeps the original order of the matching containers and returns a new list, leaving the
         * input unchanged.
         */
        public static List<ProductHits> filterByKind(List<ProductHits> productContainers,
                                                     int productKind) {
            List<ProductHits> filteredContainers = new ArrayList<>();
            for (ProductHits phc : productContainers) {
                if (phc.product.type == productKind) {
                    filteredContainers.add(phc);
                }
            }
            return filteredContainers;
        }

        /**
         * Returns a new list, so changes to it do not reach hits until assigned back; every hit
         * must be a PageHit, otherwise the cast throws ClassCastException.
         */
        public final List<PageHit> asPageHits() {
            List<PageHit> pageHits = new ArrayList<>();
            for (ScoredHit sh : hits) {
                pageHits.add((PageHit) sh);
            }
            return pageHits;
        }
    }

    /**
     * Runs the search off the UI thread, reading the search terms from the shared request objects
     * filled by the field listeners, and builds the result screen in onPostExecute.
     */
    public final class SearchTask extends AsyncTask {

        /**
         * Set to true by the constructor, so a result that has exactly one product opens its hits
         * directly instead of the product list.
         */
        private boolean autoOpenSingle = false;

        // Wird vom Watchdog nach einem definierten Intervall gesetzt
        public volatile boolean timedOut = false;

        public SearchTask() {
            super();
            autoOpenSingle = true;
        }

        /**
         * Polled between loop steps across the search, so a cancel or timeout ends the work early
         * and the hits gathered so far are returned.
         */
        private boolean isStopped() {
            return isCancelled() || timedOut == true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showSearchMessage(R.string.search_is_running);
        }

        /**
         * Each non-empty field is searched in order; a whole-word hit for any field returns those
         * hits alone, skipping the remaining fields and the feed search.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            List<ProductHits> result = new ArrayList();
            List<AppConfig.SearchRequest> requests = XaverApplication.getConfig().search.requests;
            // Counts only non-empty fields, so the first filled field is merge round 1 even if
            // earlier fields are empty.
            int fieldCount = 0;
            for (AppConfig.SearchRequest request : requests) {
                if (TextUtils.isEmpty(request.searchTerm)) {
                    continue;
                }
                fieldCount++;
                List<ProductHits> hits =
                        searchWholeWord(request, request.searchTerm);
                if (!hits.isEmpty()) {
                    // The highlighter is told the term and the mode that produced the result, here
                    // the whole-word mode.
                    XaverApplication.getPageHighlighter().setQuery(request.searchTerm, "wholeword");
                    return hits;
                }
                hits =
                        searchNormal(request, request.searchTerm);
                // Combines this field's product hits with those of earlier fields; from the second
                // filled field on, only products and pages found by every field remain.
                mergeProductHits(hits, result, fieldCount);
            }
            // Feed content is searched with its own configured query rather than the fields'
            // terms, and its hits are appended after the page results.
            List<ProductHits> hits = searchTermsAcrossProducts(
                    XaverApplication.getConfig().search.feedQuery,
                    XaverApplication.getConfig().search.feedQuery.request.searchTerm);
            XaverApplication.getPageHighlighter().setQuery(
                    XaverApplication.getConfig().search.getMainRequest().searchTerm, "term");
            result.addAll(hits);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread when a cancelled task ends; when a newer search has already
         * replaced searchTask, its onPreExecute has shown the running message, which must stay.
         */
        @Override
        protected final void onCancelled(Object o) {
            // A cancel that no new search follows takes the running message away.
            if (searchTask == this && getActivity() != null) {
                hideSearchMessage();
            }
        }

        /**
         * Needs an attached activity; callers check getActivity first or run in onPreExecute while
         * the fragment is shown.
         */
        private void showSearchMessage(int resourceId)
        {
            TextView messageField = (TextView) getActivity().findViewById(R.id.search_message);
            messageField.setText(resourceId);
            messageField.setVisibility(View.VISIBLE);
        }

        private void hideSearchMessage()
        {
            View messageField = getActivity().findViewById(R.id.search_message);
            messageField.setVisibility(View.GONE);
        }

        /**
         * A timed-out search still shows whatever hits it gathered, with the timeout message left
         * visible instead of being hidden.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final List<ProductHits> productHits = (List) o;
            // Returns when the fragment is detached, since every step below needs the activity.
            if (getActivity() == null) {
                return;
            }
            if (timedOut) {
                showSearchMessage(R.string.search_timed_out);
            }
            // An empty result that timed out keeps the timeout message rather than claiming
            // nothing was found.
            if (productHits.size() == 0) {
                if (!timedOut) {
                    showSearchMessage(R.string.search_found_nothing);
                }
            } else {
                if (!timedOut) {
                    hideSearchMessage();
                }
                SectionAdapter adapter = new SectionAdapter(getActivity());
                // The optional online search section is added first, using only the first field's
                // term.
                if (XaverApplication.getConfig().search.columns.searchTermSection != null) {
                    adapter.addAdapter(XaverApplication.getConfig().search.columns.searchTermSection.title, new OnlineSearchAdapter(
                            getActivity(), XaverApplication.getConfig().search.requests.get(0).searchTerm));
                }
                // Collects product types in first-seen order, so sections follow the order of the
                // merged results: types 2, 0, 1 give sections 2, 1, then 0 added last.
                final List<Integer> productCategories = new ArrayList<>();
                for (ProductHits productContainer : productHits) {
                    if (!productCategories.contains(productContainer.product.type)) {
                        productCategories.add(productContainer.product.type);
                    }
                }
                for (Integer cat : productCategories) {
                    if (cat == 0) {
                        continue;
                    }
                    showResults(adapter, ProductHits.filterByKind(productHits, cat));
                }
                // Produkte der Art 0 zuletzt anzeigen
                showResults(adapter, ProductHits.filterByKind(productHits, 0));
                // Assumes the hosting activity is a MainActivity, since its navigator shows both
                // result views.
                MainActivity mainActivity = (MainActivity) SearchFragment.this.getActivity();
                // With autoOpenSingle true the two conditions exclude each other: several products
                // push the sectioned list, exactly one product opens its hit list directly.
                if (!autoOpenSingle || productHits.size() != 1) {
                    Navigator navigator = mainActivity.navigator;
                    SearchCategoryFragment resultFragment = new SearchCategoryFragment();
                    resultFragment.setListAdapter(adapter);
                    navigator.activity.fragmentStack.showFragment(resultFragment,
                            navigator.activity.getString(R.string.navigation_search));
                }
                if (autoOpenSingle && productHits.size() == 1) {
                    mainActivity.navigator.showSearchResults(
                            new SearchHitAdapter(
                                    getActivity(), productHits.get(0)),
                            productHits.get(0).product.id);
                }
            }
        }

        /**
         * All containers passed here share one product type because they come from filterByKind,
         * so the first one's type labels the whole section.
         */
        private void showResults(SectionAdapter adapter, List<ProductHits> productHits) {
            if (productHits.size() == 0) {
                return;
            }

            ProductListAdapter listAdapter = new ProductListAdapter(
                    getActivity(), productHits);
            adapter.addAdapter(XaverApplication.getPublicationTypeDisplay(getActivity(), productHits.get(0).product.type), listAdapter);
        }

        /**
         * Searches feed content of every feed product; patterns are built once from the tokenized
         * words and reused for every document through matchers reset per row.
         */
        private List<ProductHits> searchTermsAcrossProducts(AppConfig.QueryConfig query, String text) {
            List<Products.Product> products = Products.getFeedProducts();
            List<ProductHits> allHits = new ArrayList<>();
            if (products.size() == 0) {
                return allHits;
            }
            // Tokens are lowercased by tokenize before the patterns and the keyword query use
            // them.
            List<String> searchWords = tokenize(text, query.tokenizerConfig);
            // Matchers start on empty input and are pointed at each title and content in
            // collectPageHits, avoiding a new matcher per document.
            List<Matcher> searchMatchers = new ArrayList<>();
            for (Pattern searchPattern : query.request.patternBuilder.build(searchWords, "term")) {
                searchMatchers.add(searchPattern.matcher(""));
            }
            // A product is added only when it has at least one document hit, so products without
            // matches leave no empty section.
            for (Products.Product product : products) {
                if (isStopped()) {
                    break;
                }
                Map<String, ScoredHit> pageHits = collectPageHits(query.request, product.id, searchWords, searchMatchers);
                if (!pageHits.isEmpty()) {
                    allHits.add(new ProductHits(product, new ArrayList<ScoredHit>(pageHits.values())));
                }
            }
            return allHits;
        }

        /**
         * Tries each whole-word rule in order; a rule applies only when its pattern occurs in the
         * term, case-insensitively, and the first rule that yields any hits decides the result.
         */
        private List<ProductHits> searchWholeWord(AppConfig.SearchRequest req, String query) {
            List<ProductHits> productHits = new ArrayList<>();
            List<Products.Product> products = Products.getInstalledProducts();
            // With no installed products or no rules, an empty list is returned and the caller
            // falls back to the normal search.
            if (products.size() == 0 || req.wholeWordConfig.patterns.length == 0) {
                return productHits;
            }

            for (AppConfig.PatternRule rule : req.wholeWordConfig.patterns) {
                if (isStopped()) {
                    break;
                }
                // The pattern is compiled on every call, once per rule.
                Pattern protoPattern = Pattern.compile(rule.pattern, Pattern.CASE_INSENSITIVE);
                if (protoPattern.matcher(query).find()) {
                    // The rule itself is used as the only language to search, which requires
                    // PatternRule to be a kind of LanguageEntry.
                    List<AppConfig.LanguageEntry> wholewordLanguages = new ArrayList<>();
                    wholewordLanguages.add(rule);
                    for (Products.Product product : products) {
                        if (isStopped()) {
                            break;
                        }
                        // The untokenized term is passed as a single search word, so the whole
                        // entered text is looked up as one entry.
                        List<PageHit> pageHits = searchProductPages(product, req, wholewordLanguages, Arrays.asList(query), "wholeword");
                        Collections.sort(pageHits);
                        if (!pageHits.isEmpty()) {
                            productHits.add(new ProductHits(product, new ArrayList<>(pageHits)));
                        }
                    }
                    // Stops at the first matching rule that found anything; a matching rule
                    // without hits lets the next rule try.
                    if (!productHits.isEmpty()) {
                        return productHits;
                    }
                }
            }

            return productHits;
        }

        /**
         * Splits the term into words and searches each installed product in all languages of the
         * request's scope, dropping products without hits.
         */
        private List<ProductHits> searchNormal(AppConfig.SearchRequest req, String query) {
            List<Products.Product> products = Products.getInstalledProducts();
            List<ProductHits> productHits = new ArrayList<>();
            if (products.size() == 0) {
                return productHits;
            }
            List<String> searchWords = tokenize(query, req.tokenizerConfig);

            for (Products.Product product : products) {
                if (isStopped()) {
                    break;
                }
                List<PageHit> pageHits = searchProductPages(product, req, req.scope.languages, searchWords, "term");
                // Sorting uses ScoredHit ordering: highest score first, then title.
                Collections.sort(pageHits);
                if (!pageHits.isEmpty()) {
                    productHits.add(new ProductHits(product, new ArrayList<>(pageHits)));
                }
            }
            return productHits;
        }

        /**
         * Lowercases each token in place, so the tokenizer must return a modifiable list;
         * lowercasing uses the default locale.
         */
        private static List<String> tokenize(String content,
                                             AppConfig.SearchSource config) {
            List<String> tokenList = new DelimitedTokenizer(config, DelimitedTokenizer.defaultDelimiters).tokenize(content);
            for (int i = 0; i < tokenList.size(); i++) {
                tokenList.set(i, tokenList.get(i).toLowerCase());
            }
            return tokenList;
        }

        /**
         * Reads a little-endian base-128 number: each byte adds its low seven bits, and a set high
         * bit means another byte follows. Bytes 0x96, 0x01 give 0x16 plus 1 shifted left by 7,
         * that is 150. Returns -1 only when the stream is already at its end before the first
         * byte.
         */
        private static long readVarint(ByteArrayInputStream stream) {
            long result = 0;
            int i = 0;
            while (true) {
                int b;
                b = stream.read();
                if (b == -1) {
                    // Bei vorzeitigem Ende wird der bisher gelesene Wert geliefert
                    return i == 0 ? -1 : result;
                }
                // The long cast before shifting keeps values with more than four continuation
                // groups from overflowing an int shift.
                result |= ((long) (b & 0x7F) << (7 * i));
                if ((b & 0x80) == 0) {
                    break;
                }
                i++;
            }
            return result;
        }

        /**
         * From the second field on, a product survives only when both this field and earlier
         * fields found it, and inside it only pages found by both.
         */
        private static void mergeProductHits(List<ProductHits> from,
                                             List<ProductHits> to,
                                             int fieldCount) {
            for (ProductHits productHits : from) {
                ProductHits toProductHits = ProductHits.findByProductId(to, productHits.product.id);
                if (toProductHits == null) {
                    // Only the first field round may introduce new products; later rounds can only
                    // narrow the set.
                    if (fieldCount == 1) {
                        to.add(productHits);
                    }
                }
                else {
                    // Both lists are fresh copies from asPageHits, so the merged copy must be
                    // assigned back to toProductHits.hits for the narrowing to take effect.
                    List<PageHit> pageHits = productHits.asPageHits();
                    List<PageHit> toPageHits = toProductHits.asPageHits();
                    mergePageHits(true, pageHits, toPageHits, fieldCount);
                    productHits.hits = new ArrayList<>(pageHits);
                    // A product whose page list became empty is removed, so no empty section
                    // appears.
                    if (toPageHits.size() > 0) {
                        toProductHits.hits = new ArrayList<>(toPageHits);
                    }
                    else {
                        to.remove(toProductHits);
                    }
                }
            }
            // Drops earlier products missing from this field; for example, earlier products A and
            // B with this field finding only B leave just B.
            if (fieldCount > 1) {
                // bei "alle Begriffe" müssen nun alle bisherigen Produkte verworfen werden,
                // die aktuell nicht vorkommen
                for (Iterator<ProductHits> iterator = to.iterator(); iterator.hasNext(); ) {
                    ProductHits toProductHits = iterator.next();
                    ProductHits productHits = ProductHits.findByProductId(from, toProductHits.product.id);
                    if (productHits == null) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Merges one round of page hits into the running list. In conjunction mode round 1 takes
         * all pages and later rounds keep only pages present in both, with scores unchanged;
         * otherwise pages are added and scores summed. Earlier {7: 2.0} and new {7: 1.5, 9: 1.0}
         * give {7: 3.5, 9: 1.0} without conjunction and {7: 2.0} with it.
         */
        private static void mergePageHits(boolean isConjunction,
                                          List<PageHit> from,
                                          List<PageHit> to,
                                          int fieldCount) {
            for (PageHit pageHit : from) {
                PageHit toPageHit = PageHit.findById(to, pageHit.pageId);
                if (toPageHit == null) {
                    if (!isConjunction) {
                        // bei "mindestens ein Begriff" einfach die Seite hinzufügen
                        to.add(pageHit);
                    }
                    else if (fieldCount == 1) {
                        // In conjunction mode a page is added only in round 1; a first round with
                        // no pages therefore leaves the result empty for every later round.
                        to.add(pageHit);
                    }
                }
                else {
                    // Seite kommt vor ("Alle Begriffe" oder "mindestens ein Begriff")
                    // Bei "mindestens ein Begriff" müssen die Treffer aufsummiert werden
                    if (!isConjunction) {
                        toPageHit.score += pageHit.score;
                    }
                }
            }
            // Removal uses the iterator so the list can shrink while it is being walked.
            if (isConjunction && fieldCount > 1) {
                // bei "alle Begriffe" müssen nun alle bisherigen Seiten verworfen werden,
                // die aktuell nicht vorkommen
                for (Iterator<PageHit> iterator = to.iterator(); iterator.hasNext(); ) {
                    PageHit toPageHit = iterator.next();
                    PageHit pageHit = PageHit.findById(from, toPageHit.pageId);
                    if (pageHit == null) {
                        iterator.remove();
                    }
                }
            }
        }

        /**
         * Returns the feed documents of one product that match the configured patterns, keyed by
         * guid in cursor order; each document scores 1.0.
         */
        private static Map<String, ScoredHit> collectPageHits(
                AppConfig.SearchRequest request,
                String productId,
                List<String> searchWords,
                List<Matcher> searchMatchers) {
            boolean doMatchAll = request.isMatchAll();
            Map<String, ScoredHit> documentHits = new LinkedHashMap<>();
            Cursor cursor = FeedContentTable.queryByKeywords(
                    productId,
                    CONTENT_PROJECTION,
                    searchWords);
            // Falls back to column 2, the title in CONTENT_PROJECTION, when the configured title
            // column is absent.
            int headlineColumn = cursor.getColumnIndex(XaverApplication.getConfig().search.columns.feed.titleColumn);
            if (headlineColumn == -1) {
                headlineColumn = 2;
            }
            // Without the configured subtitle column every hit gets empty content instead of a
            // date.
            int insertDateColumn = cursor.getColumnIndex(XaverApplication.getConfig().search.columns.feed.subtitleColumn);
            while (cursor.moveToNext()) {
                String guid = cursor.getString(1);
                if (documentHits.containsKey(guid)) {
                    // Nur der erste Fund je GUID wird verarbeitet.
                    continue;
                }
                String title = cursor.getString(headlineColumn);
                String content = cursor.getString(3);
                boolean isMatch = false;
                int matchCount = 0;
                // Each matcher counts at most once per document, whether it matches the title or
                // only the content.
                for (Matcher searchMatcher : searchMatchers) {
                    if (searchMatcher.reset(title).find()) {
                        matchCount++;
                    }
                    else if (searchMatcher.reset(content).find()) {
                        matchCount++;
                    }
                    // Resetting to empty input drops the matcher's reference to this document's
                    // text before the next row.
                    searchMatcher.reset("");
                }
                if (doMatchAll) {
                    // The matchCount > 0 check rejects documents when there are no matchers at
                    // all; with three matchers, two found fails here but passes when any match is
                    // enough.
                    if (matchCount > 0 && matchCount == searchMatchers.size()) {
                        isMatch = true;
                    }
                }
                else {
                    if (matchCount > 0) {
                        isMatch = true;
                    }
                }
                if (isMatch) {
                    DocumentHit documentHit = new DocumentHit();
                    documentHit.guid = guid;
                    documentHit.title = title;
                    if (insertDateColumn == -1) {
                        documentHit.content = "";
                    }
                    else {
                        // The column holds seconds since the epoch, multiplied by 1000 for the
                        // milliseconds Date expects, and formatted as a full date in the default
                        // locale.
                        long seconds = cursor.getLong(insertDateColumn);
                        documentHit.content = DateFormat.getDateInstance(DateFormat.FULL).format(new Date(seconds * 1000));
                    }
                    documentHits.put(guid, documentHit);
                }
            }
            cursor.close();
            return documentHits;
        }

        /**
         * Scores the pages of one product for the given words: each word's postings in every
         * listed language are gathered, merged across words by the request's operator, then titles
         * are filled in and untitled pages dropped.
         */
        private List<PageHit> searchProductPages(Products.Product product,
                                                 AppConfig.SearchRequest req,
                                                 List<AppConfig.LanguageEntry> languagesToSearchIn,
                                                 List<String> searchWords,
                                                 String queryType) {
            List<PageHit> pageHits = new ArrayList<>();
            int wordPosition = 0;
            // An early return keeps the pages merged so far but skips the title lookup and
            // filtering below.
            for (String searchWord : searchWords) {
                if (isStopped()) {
                    return pageHits;
                }
                List<PageHit> pageHitsWord = new ArrayList<>();
                // Word positions start at 1, so the first word fills the list and later words
                // narrow or add according to the operator.
                wordPosition++;
                for (AppConfig.LanguageEntry language : languagesToSearchIn) {
                    // The word lookup takes the query type, "term" or "wholeword", together with
                    // the request, and its matching rows select which postings to read.
                    Cursor cursor =
                            LexikonIndex.queryWords(
                                    product.id,
                                    language.code,
                                    WORD_PROJECTION,
                                    new String[] { searchWord },
                                    queryType,
                                    req
                            );
                    // Postings nur abfragen, wenn Wörter gefunden wurden
                    if (cursor.getCount() > 0) {
                        Cursor postingsCursor = LexikonPostings.queryPostings(
                                product.id,
                                language.code,
                                POSTING_PROJECTION,
                                cursor);
                        if (postingsCursor.getCount() > 0) {
                            readPostings(req, postingsCursor, searchWord, language, pageHitsWord);
                        }
                        postingsCursor.close();
                    }
                    cursor.close();
                    if (isStopped()) {
                        return pageHits;
                    }
                }
                // Only the exact OPERATOR_AND value turns on conjunction; every other operator
                // value adds pages and sums their scores.
                mergePageHits(req.termOperator.equals(AppConfig.SearchRequest.OPERATOR_AND), pageHitsWord, pageHits, wordPosition);
            }

            // Titel, Seitennamen und Zusatztext der Treffer setzen
            if (!pageHits.isEmpty()) {
                Cursor cursor = Pages.queryByIds(
                        product.id, pageProjection, PageHit.collectIds(pageHits));
                // A missing title column falls back to index 2, the page title in PAGE_PROJECTION,
                // and a missing subtitle column gives empty content.
                int headlineColumn = cursor.getColumnIndex(XaverApplication.getConfig().search.columns.pages.titleColumn);
                int contentColumn = cursor.getColumnIndex(XaverApplication.getConfig().search.columns.pages.subtitleColumn);
                while (cursor.moveToNext()) {
                    // Rows are matched to hits by the id in column 0, since the query returns rows
                    // in its own order.
                    PageHit pageHit = PageHit.findById(pageHits, cursor.getLong(0));
                    pageHit.title = cursor.getString(headlineColumn == -1 ? 2 : headlineColumn);
                    pageHit.pageName = cursor.getString(1);
                    if (contentColumn == -1) {
                        pageHit.content = "";
                    }
                    else {
                        pageHit.content = cursor.getString(contentColumn);
                    }
                    // A page whose lowercased title equals the request's search term gets 1000
                    // extra points, which puts it above ordinary posting scores.
                    if (pageHit.title.toLowerCase().equals(req.searchTerm)) {
                        pageHit.score += 1000;
                    }
                }
                cursor.close();
            }

            // Einträge ohne Titel und Seitennamen entfernen
            for (Iterator<PageHit> iterator = pageHits.iterator(); iterator.hasNext(); ) {
                // Pages the lookup did not return keep the empty default title and no page name,
                // so they are removed here as well.
                PageHit pageHit = iterator.next();
                if (TextUtils.isEmpty(pageHit.title) && TextUtils.isEmpty(pageHit.pageName)) {
                    iterator.remove();
                }
            }

            return pageHits;
        }

        /**
         * Decodes each posting row into page scores and adds them into result, summing when a page
         * already appears from another row, word or language.
         */
        private void readPostings(AppConfig.SearchRequest req,
                                  Cursor cursor,
                                  String word,
                                  AppConfig.LanguageEntry language,
                                  List<PageHit> result) {
            boolean doMatchAll = req.isMatchAll();
            // Cancellation is checked per row and per posting, so a stop can leave a row half
            // read.
            while (cursor.moveToNext() && !isStopped()) {
                // Rows for the exact search word can be told apart from other words the lookup
                // returned.
                boolean matchesOriginalWord = word.equals(cursor.getString(1));

                ByteArrayInputStream blobInputStream = null;
                try {
                    // The finally block closes the stream whichever way the loop body ends.
                    blobInputStream = new ByteArrayInputStream(cursor.getBlob(0));
                    double ief = cursor.getDouble(2);
                    // Page ids are stored as gaps, so the running id starts at 0 for each row and
                    // each posting adds to it.
                    long pageId = 0;
                    while (true) {
                        long posting = readVarint(blobInputStream);
                        if (posting == -1 || isStopped()) break;
                        // The lowest bit of a posting says whether a relevance value follows: 0
                        // means it is read next, 1 means relevance 1.0. Posting 6 then relevance 3
                        // gives page 3 with relevance 3; a following posting 5 gives page 5 with
                        // relevance 1.0.
                        double relevance = ((posting & 0x01) == 0) ? readVarint(blobInputStream) : 1.0;
                        pageId += posting >> 1;

                        // Relevance is scaled by the language weight and one plus the row's weight
                        // value: weight 1 and value 0.5 turn relevance 3 into 4.5.
                        double relevanceScore = relevance * (language.weight * (1 + ief));

                        // When any word is enough, rows for the exact search word count double, so
                        // 4.5 becomes 9.0.
                        if (!doMatchAll && matchesOriginalWord) {
                            relevanceScore *= 2;
                        }

                        PageHit hit = PageHit.findById(result, pageId);
                        if (hit != null) {
                            hit.score += relevanceScore;
                        }
                        else {
                            hit = new PageHit(pageId, relevanceScore);
                            result.add(hit);
                        }
                    }

                    continue;
                }
                finally {
                    try {
                        if (blobInputStream != null) blobInputStream.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Polls another task once per second and calls onTimeout from its background thread if that
     * task is still unfinished after the given number of seconds; it never cancels the task
     * itself.
     */
    public static abstract class TimeoutWatchdog extends AsyncTask {

        private AsyncTask<?, ?, ?> task;
        private int timeoutSeconds = 0;

        public TimeoutWatchdog(AsyncTask<?, ?, ?> task, int timeoutSeconds) {
            super();
            this.task = task;
            this.timeoutSeconds = timeoutSeconds;
        }

        /**
         * Called on the watchdog's background thread, so implementations must not touch views;
         * setting a volatile flag is enough here.
         */
        public abstract void onTimeout(AsyncTask<?, ?, ?> task);

        @Override
        protected Object doInBackground(Object[] params) {
            return awaitTimeout();
        }

        /**
         * The check after each one-second sleep means a timeout of 5 fires roughly five seconds
         * after start, and an interrupt only shortens that sleep.
         */
        private Void awaitTimeout() {
            long startTime = System.currentTimeMillis();
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Stops quietly when the watchdog itself is cancelled or the watched task has
                // already finished.
                if (this.isCancelled() ||
                        task.getStatus() == AsyncTask.Status.FINISHED) {
                    break;
                }
                // timeoutSeconds * 1000 is computed in int arithmetic before being added to the
                // start time.
                if (System.currentTimeMillis() >= startTime + timeoutSeconds * 1000) {
                    // The status is checked again so that a task finishing just at the deadline is
                    // not flagged as timed out.
                    if (task.getStatus() != AsyncTask.Status.FINISHED) {
                        onTimeout(task);
                    }
                    break;
                }
            }
            return null;
        }
    }
}
