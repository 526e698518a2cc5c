/*
 * Builds a pop-up menu that toggles the visibility of each series drawn by a chart panel's XY plot
 * renderer. Setup adds one check item per series, in series order, then a separator and Show All
 * and Hide All push items; every listener writes straight into the renderer's series visibility.
 * Callers place the menu with setLocation and then show it with setVisible.
 */
package com.jalrivio.ruskin.charting.views;

import com.jalrivio.ruskin.ui.charting.l10n.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;

public class RendererMenu {

    private static final String SHOW_ALL = Messages.RendererMenu_SHOW_ALL;

    private static final String HIDE_ALL = Messages.RendererMenu_HIDE_ALL;

    private Shell shell;

    private XYPlot plot;

    private RuskinChartPanel chartPanel;

    private XYItemRenderer renderer;

    private Menu seriesMenu;

    public RendererMenu(Shell shell, RuskinChartPanel panel) {
        this.shell = shell;
        this.chartPanel = panel;
        plot = chartPanel.getChart().getXYPlot();
        renderer = plot.getRenderer();
        setup();
    }

    /**
     * Each call builds a new menu and re-reads the plot's current renderer, so the check items
     * reflect visibility at the time of the call.
     */
    public void setup() {
        renderer = plot.getRenderer();

        seriesMenu = new Menu(shell, SWT.POP_UP);

        // add one check item per series
        for (int i = 0; i < renderer.getPlot().getSeriesCount(); i++) {

            MenuItem item = new MenuItem(seriesMenu, SWT.CHECK);
            try {
                // getSeriesVisible returns a Boolean, and unboxing an unset null value is what
                // raises the exception caught below.
                item.setSelection(renderer.getSeriesVisible(i));
            } catch (NullPointerException error) {
                // no visibility set for the series, treat it as visible
                item.setSelection(true);
            }
            item.setText(plot.getDataset().getSeriesKey(i).toString());

            item.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // A check item's position in the menu equals its series index because check
                    // items come first, before the separator and push items.
                    int index = ((MenuItem) event.widget).getParent().indexOf(
                            (MenuItem) event.widget);
                    renderer.setSeriesVisible(index, ((MenuItem) event.widget)
                            .getSelection());
                }
            });
        }

        // add a separator, then the show all/hide all options
        if (renderer.getPlot().getSeriesCount() > 0) {
            // The separator is skipped for a plot with no series, leaving only the two push items.
            new MenuItem(seriesMenu, SWT.SEPARATOR);
        }

        MenuItem showAll = new MenuItem(seriesMenu, SWT.PUSH);
        showAll.setText(SHOW_ALL);
        showAll.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                for (int i = 0; i < renderer.getPlot().getSeriesCount(); i++) {
                    renderer.setSeriesVisible(i, true);
                    setCheck(((MenuItem) event.widget).getParent(), i, true);
                }
            }
        });

        MenuItem hideAll = new MenuItem(seriesMenu, SWT.PUSH);
        hideAll.setText(HIDE_ALL);
        hideAll.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                for (int i = 0; i < renderer.getPlot().getSeriesCount(); i++) {
                    renderer.setSeriesVisible(i, false);
                    setCheck(((MenuItem) event.widget).getParent(), i, false);
                }
            }
        });
    }

    /**
     * Only check items are updated, so an index past the series items, or one pointing at the
     * separator or a push item, changes nothing.
     */
    private static void setCheck(Menu menu, int index, boolean checked) {
        if (index < menu.getItemCount() && (menu.getItem(index).getStyle() & SWT.CHECK) != 0) {
            menu.getItem(index).setSelection(checked);
        }
    }

    public void setLocation(Point location) {
        seriesMenu.setLocation(location);
    }

    public void setVisible(boolean visible) {
        seriesMenu.setVisible(visible);
    }

}
