/*
 * Callbacks for page scrolling, page selection and scroll-state changes.
 */
package unnamed;

public interface PageChangeListener {

    void onPageScrolled(int position, float positionOffset);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
