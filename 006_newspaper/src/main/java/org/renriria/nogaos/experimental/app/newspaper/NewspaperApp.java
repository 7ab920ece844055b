package org.renriria.nogaos.experimental.app.newspaper;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.apps.Capability;
import org.renriria.nogaos.api.gui.Colors;
import org.renriria.nogaos.api.gui.Dialogs;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.gui.SizeGrip;
import org.renriria.nogaos.api.gui.ToolBand;
import org.renriria.nogaos.api.i18n.I18n;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.api.print.Printing;
import org.renriria.nogaos.api.storage.fs.FileSystemException;
import org.renriria.nogaos.api.storage.fs.FsPath;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Newspaper builder: a paper of one or more pages, each page a format chosen from five, its
 * illustrations and stories placed in the slots the format offers, and the whole handed to the
 * printer as images or saved to a file.
 *
 * <p>The window hosts the page and a toolbar; files go through the host's dialogs and printing
 * through the print capability, which may be withheld. The first page's format is chosen when the
 * app starts without a paper to open, a page added later through the same chooser.
 */
public final class NewspaperApp implements App {

    private static final Logger log = LoggerFactory.getLogger(NewspaperApp.class);

    private static final Messages messages = Messages.of(NewspaperApp.class);

    /**
     * Extensions are lowercased before being checked against this set, so "PHOTO.JPG" matches.
     */
    private static final Set<String> PICTURE_TYPES = Set.of("png", "jpg", "jpeg", "gif", "bmp");

    // The resolution pages are rendered at for printing.
    private static final int PRINT_DPI = 150;

    private final JInternalFrame window;
    private final Apps apps;
    private final PageView view;
    private final JButton saveButton;
    private final JButton addPageButton;

    private Newspaper paper;
    private @Nullable FsPath path;
    private String fileName;
    private boolean modified;

    /**
     * Builds a newspaper, from the file it was launched with, or a fresh one of the chosen
     * format.
     *
     * @param window the hosting internal frame
     * @param apps the host capability view
     * @param file what the app was launched with, {@code null} when nothing was asked for, a
     *             blank content naming where a new paper is kept
     */
    public NewspaperApp(final JInternalFrame window, final Apps apps,
                        final Apps.@Nullable OpenedFile file) {
        this.window = window;
        this.apps = apps;
        // A FRONT paper exists before the view and buttons are built. chooseFirstPage replaces it
        // only when another format is picked.
        paper = Newspaper.fresh(LayoutChooser.page(Layout.FRONT), locale());
        fileName = messages.t("file.untitled");
        view = new PageView(paper, new PageView.Owner() {
            @Override
            public void changed() {
                NewspaperApp.this.setModified(true);
            }

            @Override
            public void choosePicture(final int page, final int slot) {
                NewspaperApp.this.choosePicture(page, slot);
            }

            @Override
            public void menu(final int page, final int slot, final Point at) {
                NewspaperApp.this.showMenu(page, slot, at);
            }

            @Override
            public void currentChanged() {
                NewspaperApp.this.refresh();
            }
        });

        final ToolBand band = new ToolBand(6);
        band.addButton(Icons.load("toolbar/new.png"),
                messages.t("toolbar.new"), this::newPaper);
        band.addButton(Icons.load("toolbar/open.png"),
                messages.t("toolbar.open"), this::openDialog);
        // The save and add-page buttons are kept in fields because refresh() toggles them.
        saveButton = band.addButton(Icons.load("toolbar/save.png"),
                messages.t("toolbar.save"), this::save);
        band.addGap();
        band.addButton(Icons.load("toolbar/print.png"),
                messages.t("toolbar.print"), this::print);
        band.addGap();
        addPageButton = band.addButton(Icons.load("toolbar/new_page.png"),
                messages.t("toolbar.add_page"), this::addPage);
        band.endBand();

        initWindow(band);
        // Thanks to short-circuiting, open runs only for a non-null, non-blank file. A failed open
        // leaves opened false, so the chooser is shown.
        final boolean opened = file != null
                               && !NewspaperFile.isBlank(file.content()) && open(file);
        if (file != null && NewspaperFile.isBlank(file.content())) {
            // A blank file names where the paper is saved.
            path = file.path();
            fileName = file.name();
        }
        // This call must come after both button fields are assigned, because it triggers the first
        // refresh().
        setModified(false);
        if (!opened) {
            // Deferred so the chooser appears after the constructor returns and the window is set
            // up.
            SwingUtilities.invokeLater(this::chooseFirstPage);
        }
    }

    @Override
    public List<AppMenu> menus() {
        return List.of(
                AppMenu.of(messages.t("menu.file"),
                        AppMenu.item(messages.t("menu.file.new"), "control N", this::newPaper),
                        AppMenu.item(messages.t("menu.file.open"), "control O", this::openDialog),
                        AppMenu.item(messages.t("menu.file.save"), "control S", this::save),
                        AppMenu.item(messages.t("menu.file.save_as"), this::saveAs),
                        AppMenu.separator(),
                        AppMenu.item(messages.t("menu.file.print"), "control P", this::print),
                        AppMenu.separator(),
                        AppMenu.item(messages.t("menu.file.exit"), this::closeWindow)),
                AppMenu.of(messages.t("menu.page"),
                        AppMenu.item(messages.t("menu.page.add"),
                                this::addPage, () -> paper.canAddPage()),
                        AppMenu.item(messages.t("menu.page.remove"),
                                this::removePage, () -> paper.pageCount() > 1)));
    }

    private static Locale locale() {
        return I18n.language().locale();
    }

    private void initWindow(final ToolBand band) {
        window.setBounds(60, 16, 760, 600);
        window.setMaximizable(true);
        window.setResizable(true);
        // Closing is routed through closeWindow so unsaved changes are confirmed first. The
        // default close would skip that.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosing(final InternalFrameEvent e) {
                NewspaperApp.this.closeWindow();
            }
        });
        final JScrollPane scroll = new JScrollPane(view);
        scroll.getViewport().setBackground(Colors.ButtonShadow);
        SizeGrip.attach(scroll);
        final JPanel content = new JPanel(new BorderLayout());
        content.add(band, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        window.setContentPane(content);
        SwingUtilities.invokeLater(view::requestFocusInWindow);
    }

    /** Asks for the first page when the app starts without a paper to open. */
    private void chooseFirstPage() {
        final @Nullable Layout layout = LayoutChooser.ask(
                window, messages.t("chooser.first"), Layout.FRONT);
        // Declining, or picking FRONT, keeps the FRONT paper already built, and the paper stays
        // unmodified.
        if (layout != null && layout != Layout.FRONT) {
            paper = Newspaper.fresh(LayoutChooser.page(layout), locale());
            view.show(paper);
        }
    }

    /** Starts another paper, the format chosen anew, losing this one only with permission. */
    private void newPaper() {
        // Ends any edit in progress before modified is read or the paper is replaced.
        view.stopEditing(true);
        if (modified && !confirmDiscard()) {
            return;
        }
        final @Nullable Layout layout = LayoutChooser.ask(
                window, messages.t("chooser.first"), Layout.FRONT);
        // Declining the chooser keeps the current paper, even after the user agreed to discard it.
        if (layout == null) {
            return;
        }
        paper = Newspaper.fresh(LayoutChooser.page(layout), locale());
        view.show(paper);
        path = null;
        fileName = messages.t("file.untitled");
        setModified(false);
    }

    /** Opens a paper through the host's open dialog, unsaved changes away given permission. */
    private void openDialog() {
        view.stopEditing(true);
        if (modified && !confirmDiscard()) {
            return;
        }
        final Apps.@Nullable OpenedFile chosen = apps.openFileDialog(
                window, messages.t("dialog.open.title"), Set.of(NewspaperFile.EXTENSION));
        // open() already refreshed the view; this clears the unsaved mark.
        if (chosen != null && open(chosen)) {
            setModified(false);
        }
    }

    /**
     * Shows a decoded file.
     *
     * @return {@code false} when the content could not be shown; the current paper is kept
     */
    private boolean open(final Apps.OpenedFile file) {
        final Newspaper read;
        try {
            // Both failure paths return before any field is touched, so the current paper, path
            // and name stay.
            read = NewspaperFile.read(file.content());
        } catch (final NewspaperFile.NewerFormat e) {
            Dialogs.showMessage(window, messages.t("dialog.open.newer", file.name()),
                    messages.t("app.name"), JOptionPane.WARNING_MESSAGE);
            return false;
        } catch (final NewspaperFile.Unreadable e) {
            log.warn("Could not read {}: {}", file.path(), e.getMessage());
            Dialogs.showMessage(window, messages.t("dialog.open.unreadable", file.name()),
                    messages.t("app.name"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        paper = read;
        view.show(paper);
        path = file.path();
        fileName = file.name();
        // This runs after fileName is set, because the title is built from it.
        refresh();
        return true;
    }

    /** Writes the paper to the file it was opened from, asking a name when it has none. */
    private void save() {
        view.stopEditing(true);
        final @Nullable FsPath target = path;
        if (target == null) {
            saveAs();
            return;
        }
        try {
            apps.saveFile(target, NewspaperFile.write(paper));
        } catch (final FileSystemException e) {
            throw e;
        } catch (final RuntimeException e) {
            log.error("Could not save {}", target, e);
            Dialogs.showMessage(window, messages.t("dialog.save_error", shownName()),
                    messages.t("app.name"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only when the write succeeded.
        setModified(false);
    }

    /** Asks where the paper is to be kept, suggesting a name for it. */
    private void saveAs() {
        view.stopEditing(true);
        final Apps.@Nullable SavedFile saved;
        try {
            saved = apps.saveFileAsDialog(
                    window,
                    messages.t("dialog.save_as.title"),
                    suggestedName(),
                    NewspaperFile.EXTENSION,
                    NewspaperFile.write(paper));
        } catch (final FileSystemException e) {
            throw e;
        } catch (final RuntimeException e) {
            log.error("Could not save {}", shownName(), e);
            Dialogs.showMessage(window, messages.t("dialog.save_error", shownName()),
                    messages.t("app.name"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A null result means the user cancelled, and nothing changes.
        if (saved != null) {
            path = saved.path();
            fileName = saved.name();
            setModified(false);
        }
    }

    /** The name suggested when the paper is to be kept. */
    private String suggestedName() {
        if (path != null) {
            return shownName();
        }
        // A blank paper name falls back to the default; otherwise surrounding spaces are dropped,
        // so "  Gazette " becomes "Gazette".
        return paper.name().isBlank()
                ? messages.t("dialog.save_as.default_name") : paper.name().strip();
    }

    /** Asks what to do about leaving a paper with unsaved changes: save, discard, or stay. */
    private boolean confirmDiscard() {
        final int answer = Dialogs.showConfirm(
                window,
                messages.t("dialog.unsaved.message", shownName()),
                messages.t("app.name"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE);
        if (answer == JOptionPane.YES_OPTION) {
            // If saving fails or Save As is cancelled, modified stays true, so this returns false
            // and the caller stays.
            save();
            return !modified;
        }
        // NO discards the changes; CANCEL or closing the dialog keeps them.
        return answer == JOptionPane.NO_OPTION;
    }

    private void closeWindow() {
        view.stopEditing(true);
        if (modified && !confirmDiscard()) {
            return;
        }
        window.dispose();
    }

    /** Asks for the picture an illustration slot shows. */
    private void choosePicture(final int page, final int slot) {
        final Apps.@Nullable OpenedFile chosen = apps.openFileDialog(
                window, messages.t("dialog.picture.title"), PICTURE_TYPES);
        if (chosen == null) {
            return;
        }
        final String name = chosen.name();
        final int dot = name.lastIndexOf('.');
        // For example, "Photo.JPG" gives "jpg", and a name without a dot gives "".
        final String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        final @Nullable Picture picture = Picture.fromFile(chosen.content(), extension);
        if (picture == null) {
            Dialogs.showMessage(window, messages.t("dialog.picture.unreadable", name),
                    messages.t("app.name"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        paper.page(page).setPicture(slot, picture);
        view.repaint();
        setModified(true);
    }

    /**
     * The right-click menu of a spot: its picture's changes when it is a picture slot, then
     * adding and removing pages.
     */
    private void showMenu(final int page, final int slot, final Point at) {
        final JPopupMenu menu = new JPopupMenu();
        // A negative slot means the click hit no slot, so only the page items are shown.
        final @Nullable Slot box = slot < 0 ? null : paper.page(page).layout().slots().get(slot);
        if (box != null && box.kind() == Slot.Kind.PICTURE) {
            menu.add(item(messages.t("menu.picture.choose"), () -> choosePicture(page, slot)));
            final JMenuItem remove = item(messages.t("menu.picture.remove"), () -> {
                paper.page(page).setPicture(slot, null);
                view.repaint();
                setModified(true);
            });
            // Remove is offered only when the slot holds a picture.
            remove.setEnabled(paper.page(page).picture(slot) != null);
            menu.add(remove);
            menu.addSeparator();
        }
        final JMenuItem add = item(messages.t("menu.page.add"), this::addPage);
        add.setEnabled(paper.canAddPage());
        menu.add(add);
        final JMenuItem remove = item(messages.t("menu.page.remove"), this::removePage);
        remove.setEnabled(paper.pageCount() > 1);
        menu.add(remove);
        menu.show(view, at.x, at.y);
    }

    private static JMenuItem item(final String label, final Runnable action) {
        final JMenuItem item = new JMenuItem(label);
        item.addActionListener(ignored -> action.run());
        return item;
    }

    /** Adds a page after the current one, of the format chosen for it. */
    private void addPage() {
        view.stopEditing(true);
        // This is checked again here because the menu and toolbar can trigger it even at
        // MAX_PAGES.
        if (!paper.canAddPage()) {
            Dialogs.showMessage(window,
                    messages.t("dialog.page.full", Integer.toString(Newspaper.MAX_PAGES)),
                    messages.t("app.name"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        final @Nullable Layout layout = LayoutChooser.ask(
                window, messages.t("chooser.add"), Layout.STORY);
        if (layout == null) {
            return;
        }
        // The new page goes after the current one; with page 0 current, it lands at 1 and pushes
        // the rest along.
        final int at = view.current() + 1;
        paper.addPage(at, LayoutChooser.page(layout));
        setModified(true);
        view.setCurrent(at);
    }

    /** Removes the current page, asking only when it already has work on it. */
    private void removePage() {
        view.stopEditing(true);
        if (paper.pageCount() <= 1) {
            return;
        }
        final int page = view.current();
        // Prompts stamped by the format count as untouched, so a fresh page is removed without
        // asking.
        if (!paper.page(page).isUntouched(LayoutChooser::preset)) {
            final int answer = Dialogs.showConfirm(
                    window,
                    messages.t("dialog.page.remove", Integer.toString(page + 1)),
                    messages.t("app.name"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        paper.removePage(page);
        setModified(true);
        // The index is clamped: removing index 2 of three pages leaves index 1 current.
        view.setCurrent(Math.min(page, paper.pageCount() - 1));
    }

    /**
     * Prints the paper, every page drawn by the page engine. A console without printing, or
     * with no printer, is told so in words.
     */
    private void print() {
        view.stopEditing(true);
        // The capability may be withheld, in which case this is null.
        final @Nullable Printing printing = apps.tryRequire(Capability.Print);
        if (printing == null) {
            Dialogs.showMessage(window, messages.t("print.not_allowed"),
                    messages.t("print.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (!printing.isAvailable()) {
            Dialogs.showMessage(window, messages.t("print.no_printer"),
                    messages.t("print.title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        final int width = (int) Math.round(Layout.PAGE_WIDTH * PRINT_DPI / 72.0);
        final List<BufferedImage> pages = new ArrayList<>();
        for (int i = 0; i < paper.pageCount(); i++) {
            pages.add(PagePainter.render(paper, i, PagePainter.Mode.PRINT, width));
        }
        // A blank paper name falls back to the file's shown name for the print job.
        printing.printPages(paper.name().isBlank() ? shownName() : paper.name().strip(), pages);
    }

    /** The paper's name as the user sees it: the name of its file, without the extension. */
    private String shownName() {
        final int dot = fileName.lastIndexOf('.');
        // With dot > 0, a name starting with its only dot, such as ".diari", is kept whole;
        // "Paper.diari" becomes "Paper".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private void setModified(final boolean changed) {
        modified = changed;
        refresh();
    }

    /**
     * The signals that depend on the document's state: the save button, the add-page button,
     * and the unsaved mark on the window's title.
     */
    private void refresh() {
        saveButton.setEnabled(modified);
        addPageButton.setEnabled(paper.canAddPage());
        // Unsaved changes put "*" before the name in the title.
        window.setTitle(messages.t("window.title", (modified ? "*" : "") + shownName()));
    }
}
