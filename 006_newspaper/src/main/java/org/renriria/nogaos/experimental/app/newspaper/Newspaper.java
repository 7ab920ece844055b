package org.renriria.nogaos.experimental.app.newspaper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * A newspaper: a name, the date of the paper, and its pages, at most {@link #MAX_PAGES} and
 * always at least one.
 */
public final class Newspaper {

    /** The most pages a paper may grow to. */
    public static final int MAX_PAGES = 12;

    private String name;
    private String date;
    private final List<Page> pages;

    /**
     * @param name the newspaper's name, empty for none
     * @param date the date given to the paper, empty for none
     * @param pages the pages; there is at least one
     */
    public Newspaper(final String name, final String date, final List<Page> pages) {
        this.name = name;
        this.date = date;
        // The pages are copied into a mutable list, so an immutable List.of argument still allows
        // addPage and removePage. Callers must pass at least one page; removePage keeps that rule
        // afterwards.
        this.pages = new ArrayList<>(pages);
    }

    /**
     * A paper of a single page, the date filled in from today in the given locale.
     *
     * @param first the first page
     * @param locale the locale the date is printed in
     */
    public static Newspaper fresh(final Page first, final Locale locale) {
        return new Newspaper("", today(locale), List.of(first));
    }

    /** Today's date, spelled out, with the first letter raised. */
    public static String today(final Locale locale) {
        // The date uses the system zone and the locale's FULL style. Some locales start that style
        // in lowercase, which the next line raises.
        final String date = LocalDate.now(ZoneId.systemDefault())
                .format(DateTimeFormatter
                        .ofLocalizedDate(FormatStyle.FULL).withLocale(locale));
        // The empty check guards substring(0, 1).
        return date.isEmpty() ? date : date.substring(0, 1).toUpperCase(locale) + date.substring(1);
    }

    /** The newspaper's name, empty for none. */
    public String name() {
        return name;
    }

    /** Sets the name. */
    public void setName(final String name) {
        this.name = name;
    }

    /** The date of the paper, empty for none. */
    public String date() {
        return date;
    }

    /** Sets the date. */
    public void setDate(final String date) {
        this.date = date;
    }

    /** The pages, in order. */
    public List<Page> pages() {
        // Callers get a snapshot and cannot change the list, though the Page objects themselves
        // are shared.
        return List.copyOf(pages);
    }

    /** How many pages the paper has; never less than one. */
    public int pageCount() {
        return pages.size();
    }

    /** The page at the given position. */
    public Page page(final int index) {
        return pages.get(index);
    }

    /** Whether another page may be added. */
    public boolean canAddPage() {
        return pages.size() < MAX_PAGES;
    }

    /** Adds a page at the given position, pushing the pages there along. */
    public void addPage(final int index, final Page page) {
        // The size is checked before inserting, so the paper never exceeds MAX_PAGES. An index
        // outside 0..size still throws from ArrayList.
        if (!canAddPage()) {
            throw new IllegalStateException(
                    "A newspaper holds at most " + MAX_PAGES + " pages");
        }
        pages.add(index, page);
    }

    /** Removes the page at the given position. A paper keeps at least one. */
    public void removePage(final int index) {
        // The last page can never be removed.
        if (pages.size() <= 1) {
            throw new IllegalStateException("A newspaper keeps at least one page");
        }
        pages.remove(index);
    }

    @Override
    public boolean equals(final @Nullable Object other) {
        // Equality is by value and includes the pages, so it depends on Page.equals.
        return other instanceof Newspaper paper
               && name.equals(paper.name)
               && date.equals(paper.date)
               && pages.equals(paper.pages);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, keeping the two consistent.
        return 31 * (31 * name.hashCode() + date.hashCode()) + pages.hashCode();
    }
}
