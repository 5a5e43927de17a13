/*
 * Holds direct references to the views of one screen so that screen code can reach each widget
 * through a named field instead of looking it up. A single constructor receives all the views
 * already built and stores each one in a public final field, so the set of references is fixed for
 * the object's lifetime. Nothing here inflates, finds, validates or changes a view. The field
 * list, the parameter list and the assignment block share one order, and adding or removing a view
 * means editing all three together.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.exchangeautomation.RoundedCutScrollView;
import com.example.exchangeautomation.SlideMenuLayout;
import com.example.exchangeautomation.TodayBarsView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * A plain holder with no behaviour: every field is public and final, so other code reads the views
 * directly and needs a new instance to bind a different set.
 */
public final class MainLayoutBinding {

  /**
   * Outermost FrameLayout, filled from the constructor's rootView parameter; it is the only field
   * whose name differs from its argument.
   */
  public final FrameLayout rootFrame;
  public final BottomNavigationView bottomNavigation;
  /**
   * Plain Buttons start here and recur below; because so many share one type, the compiler cannot
   * catch two of them passed in swapped positions.
   */
  public final Button primaryButton;
  public final Button secondaryButton;
  /**
   * An ImageButton rather than a Button, so it cannot be passed in place of the surrounding text
   * buttons.
   */
  public final ImageButton toolbarIconButton;
  public final Button tertiaryButton;
  public final Button quaternaryButton;
  public final ImageButton closeIconButton;
  public final Button quinaryButton;
  public final FrameLayout contentFrame;
  public final ImageView contentIcon;
  public final FrameLayout overlayFrame;
  public final FrameLayout bottomFrame;
  public final Button confirmButton;
  public final Button cancelButton;
  public final Button saveButton;
  public final Button deleteButton;
  public final TextView titleText;
  public final ImageButton backIconButton;
  public final Button editButton;
  public final Button shareButton;
  public final Button refreshButton;
  public final Button filterButton;
  public final Button sortButton;
  public final Button exportButton;
  public final Button importButton;
  public final Button resetButton;
  public final Button applyButton;
  public final Button clearButton;
  public final TextView subtitleText;
  public final ImageView headerIcon;
  public final Button chartButton;
  public final Button timeframeButton;
  public final Button periodButton;
  public final Button symbolButton;
  /**
   * LinearLayout rows that group other views; each field is only a container reference and carries
   * no logic of its own.
   */
  public final LinearLayout headerRow;
  public final LinearLayout bodyRow;
  public final LinearLayout footerRow;
  public final LinearLayout summaryRow;
  public final LinearLayout detailRow;
  public final LinearLayout optionRow;
  public final LinearLayout actionRow;
  /**
   * Input widgets start here: a CheckBox and a Material ChipGroup, whose checked state lives in
   * the views themselves and not in this class.
   */
  public final CheckBox enableCheckBox;
  public final ChipGroup chipGroup;
  /**
   * Typed as bare View, so any widget class can be passed for these three.
   */
  public final View topDivider;
  public final View middleDivider;
  public final View bottomDivider;
  /**
   * Text inputs; this class copies no text, so reading what the user typed means asking the
   * EditText directly.
   */
  public final EditText nameEdit;
  public final EditText emailEdit;
  public final EditText phoneEdit;
  public final EditText addressEdit;
  public final EditText noteEdit;
  public final EditText priceEdit;
  public final EditText quantityEdit;
  public final EditText ratioEdit;
  public final EditText stopEdit;
  public final EditText limitEdit;
  public final EditText targetEdit;
  public final LinearLayout settingsPanel;
  /**
   * One of three project-specific view types in this binding, along with slideMenu and todayBars;
   * only the reference is kept here.
   */
  public final RoundedCutScrollView roundedChartScroll;
  public final LinearLayout listPanel;
  public final LinearLayout gridPanel;
  public final ImageView leadingIcon;
  public final ImageView trailingIcon;
  public final LinearLayout statusPanel;
  public final LinearLayout infoPanel;
  /**
   * ScrollView references recur through the list; each is stored as given, and this class attaches
   * no scroll position or listener.
   */
  public final ScrollView mainScroll;
  public final LinearLayout formPanel;
  /**
   * RadioGroups keep their own checked choice; this class exposes them but does not track which
   * option is selected.
   */
  public final RadioGroup modeGroup;
  public final RadioGroup sideGroup;
  public final LinearLayout leftPanel;
  public final LinearLayout rightPanel;
  public final ScrollView tradeScroll;
  public final LinearLayout historyPanel;
  public final ScrollView logScroll;
  public final ScrollView orderScroll;
  public final LinearLayout pricePanel;
  public final ScrollView detailScroll;
  public final SlideMenuLayout slideMenu;
  /**
   * This class sets no adapter on the Spinner, so one must be attached to the view before it shows
   * any entries.
   */
  public final Spinner periodSpinner;
  public final FrameLayout overlayContainer;
  public final ScrollView dataScroll;
  /**
   * AndroidX SwipeRefreshLayout; refresh listeners and the progress indicator are controlled on
   * the view itself, not through this binding.
   */
  public final SwipeRefreshLayout swipeRefresh;
  /**
   * Six Material switches in a row; their checked states are not mirrored into any field here, so
   * code must read each switch.
   */
  public final MaterialSwitch autoTradeSwitch;
  public final MaterialSwitch notifySwitch;
  public final MaterialSwitch darkModeSwitch;
  public final MaterialSwitch vibrateSwitch;
  public final MaterialSwitch soundSwitch;
  public final MaterialSwitch alertSwitch;

  /**
   * Start of thirty-two consecutive TextViews that display values; with this many of one type in
   * sequence, the constructor's argument order is the only thing tying each label to its field.
   */
  public final TextView profitLabel;
  public final TextView lossLabel;
  public final TextView balanceLabel;
  public final TextView equityLabel;
  public final TextView marginLabel;
  public final TextView volumeLabel;
  public final TextView openPriceLabel;
  public final TextView closePriceLabel;
  public final TextView highPriceLabel;
  public final TextView lowPriceLabel;
  public final TextView spreadLabel;
  public final TextView swapLabel;
  public final TextView commissionLabel;
  public final TextView netLabel;
  public final TextView grossLabel;
  public final TextView dailyLabel;
  public final TextView weeklyLabel;
  public final TextView monthlyLabel;
  public final TextView yearlyLabel;
  public final TextView peakLabel;
  public final TextView troughLabel;
  public final TextView rateLabel;
  public final TextView countLabel;
  public final TextView streakLabel;
  public final TextView averageLabel;
  public final TextView medianLabel;
  public final TextView maxLabel;
  public final TextView minLabel;
  public final TextView sumLabel;
  public final TextView startLabel;
  public final TextView endLabel;
  public final TextView durationLabel;
  /**
   * A Material toggle group; checked-button handling is left to the view itself.
   */
  public final MaterialButtonToggleGroup toggleGroup;
  /**
   * A FrameLayout that child views can be added to at run time; the binding only keeps the
   * reference.
   */
  public final FrameLayout chartContainer;
  public final TodayBarsView todayBars;
  public final LinearLayout sparkRow;
  public final LinearLayout legendRow;
  /**
   * Six more ScrollViews close the list, each stored under its own field name.
   */
  public final ScrollView leftScroll;
  public final ScrollView centerScroll;
  public final ScrollView rightScroll;
  public final ScrollView topScroll;
  public final ScrollView bottomScroll;
  public final ScrollView footerScroll;
  /**
   * Last field; it matches the last constructor parameter and the last assignment, which keeps the
   * three lists aligned.
   */
  public final LinearLayout footerPanel;
  public final TextView homeBanner;
  public final LinearLayout cardTodayTotal;
  public final LinearLayout advancedSettings;
  public final TextView advancedSettingsToggle;

  /**
   * Takes one argument per field in declaration order, 133 in all, and stores each one unchanged.
   * There is no null check, so a null argument becomes a null field and throws only when that
   * field is first used. Many arguments share a type, so a call site that swaps two Buttons or two
   * TextViews still compiles and binds the wrong widgets; check call sites by name against the
   * field list whenever a parameter is added or moved.
   */
  public MainLayoutBinding(
      FrameLayout rootView,
      BottomNavigationView bottomNavigation,
      Button primaryButton,
      Button secondaryButton,
      ImageButton toolbarIconButton,
      Button tertiaryButton,
      Button quaternaryButton,
      ImageButton closeIconButton,
      Button quinaryButton,
      FrameLayout contentFrame,
      ImageView contentIcon,
      FrameLayout overlayFrame,
      FrameLayout bottomFrame,
      Button confirmButton,
      Button cancelButton,
      Button saveButton,
      Button deleteButton,
      TextView titleText,
      ImageButton backIconButton,
      Button editButton,
      Button shareButton,
      Button refreshButton,
      Button filterButton,
      Button sortButton,
      Button exportButton,
      Button importButton,
      Button resetButton,
      Button applyButton,
      Button clearButton,
      TextView subtitleText,
      ImageView headerIcon,
      Button chartButton,
      Button timeframeButton,
      Button periodButton,
      Button symbolButton,
      LinearLayout headerRow,
      LinearLayout bodyRow,
      LinearLayout footerRow,
      LinearLayout summaryRow,
      LinearLayout detailRow,
      LinearLayout optionRow,
      LinearLayout actionRow,
      CheckBox enableCheckBox,
      ChipGroup chipGroup,
      View topDivider,
      View middleDivider,
      View bottomDivider,
      EditText nameEdit,
      EditText emailEdit,
      EditText phoneEdit,
      EditText addressEdit,
      EditText noteEdit,
      EditText priceEdit,
      EditText quantityEdit,
      EditText ratioEdit,
      EditText stopEdit,
      EditText limitEdit,
      EditText targetEdit,
      LinearLayout settingsPanel,
      RoundedCutScrollView roundedChartScroll,
      LinearLayout listPanel,
      LinearLayout gridPanel,
      ImageView leadingIcon,
      ImageView trailingIcon,
      LinearLayout statusPanel,
      LinearLayout infoPanel,
      ScrollView mainScroll,
      LinearLayout formPanel,
      RadioGroup modeGroup,
      RadioGroup sideGroup,
      LinearLayout leftPanel,
      LinearLayout rightPanel,
      ScrollView tradeScroll,
      LinearLayout historyPanel,
      ScrollView logScroll,
      ScrollView orderScroll,
      LinearLayout pricePanel,
      ScrollView detailScroll,
      SlideMenuLayout slideMenu,
      Spinner periodSpinner,
      FrameLayout overlayContainer,
      ScrollView dataScroll,
      SwipeRefreshLayout swipeRefresh,
      MaterialSwitch autoTradeSwitch,
      MaterialSwitch notifySwitch,
      MaterialSwitch darkModeSwitch,
      MaterialSwitch vibrateSwitch,
      MaterialSwitch soundSwitch,
      MaterialSwitch alertSwitch,
      TextView profitLabel,
      TextView lossLabel,
      TextView balanceLabel,
      TextView equityLabel,
      TextView marginLabel,
      TextView volumeLabel,
      TextView openPriceLabel,
      TextView closePriceLabel,
      TextView highPriceLabel,
      TextView lowPriceLabel,
      TextView spreadLabel,
      TextView swapLabel,
      TextView commissionLabel,
      TextView netLabel,
      TextView grossLabel,
      TextView dailyLabel,
      TextView weeklyLabel,
      TextView monthlyLabel,
      TextView yearlyLabel,
      TextView peakLabel,
      TextView troughLabel,
      TextView rateLabel,
      TextView countLabel,
      TextView streakLabel,
      TextView averageLabel,
      TextView medianLabel,
      TextView maxLabel,
      TextView minLabel,
      TextView sumLabel,
      TextView startLabel,
      TextView endLabel,
      TextView durationLabel,
      MaterialButtonToggleGroup toggleGroup,
      FrameLayout chartContainer,
      TodayBarsView todayBars,
      LinearLayout sparkRow,
      LinearLayout legendRow,
      ScrollView leftScroll,
      ScrollView centerScroll,
      ScrollView rightScroll,
      ScrollView topScroll,
      ScrollView bottomScroll,
      ScrollView footerScroll,
      LinearLayout footerPanel,
      TextView homeBanner,
      LinearLayout cardTodayTotal,
      LinearLayout advancedSettings,
      TextView advancedSettingsToggle) {
    // rootView goes into rootFrame; take care when renaming either side, since this is the only
    // pair whose names differ.
    this.rootFrame = rootView;
    // Each remaining line copies one parameter into the field of the same name, in the same order
    // as the declarations above.
    this.bottomNavigation = bottomNavigation;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.toolbarIconButton = toolbarIconButton;
    this.tertiaryButton = tertiaryButton;
    this.quaternaryButton = quaternaryButton;
    this.closeIconButton = closeIconButton;
    this.quinaryButton = quinaryButton;
    this.contentFrame = contentFrame;
    this.contentIcon = contentIcon;
    this.overlayFrame = overlayFrame;
    this.bottomFrame = bottomFrame;
    this.confirmButton = confirmButton;
    this.cancelButton = cancelButton;
    this.saveButton = saveButton;
    this.deleteButton = deleteButton;
    this.titleText = titleText;
    this.backIconButton = backIconButton;
    this.editButton = editButton;
    this.shareButton = shareButton;
    this.refreshButton = refreshButton;
    this.filterButton = filterButton;
    this.sortButton = sortButton;
    this.exportButton = exportButton;
    this.importButton = importButton;
    this.resetButton = resetButton;
    this.applyButton = applyButton;
    this.clearButton = clearButton;
    this.subtitleText = subtitleText;
    this.headerIcon = headerIcon;
    this.chartButton = chartButton;
    this.timeframeButton = timeframeButton;
    this.periodButton = periodButton;
    this.symbolButton = symbolButton;
    this.headerRow = headerRow;
    this.bodyRow = bodyRow;
    this.footerRow = footerRow;
    this.summaryRow = summaryRow;
    this.detailRow = detailRow;
    this.optionRow = optionRow;
    this.actionRow = actionRow;
    this.enableCheckBox = enableCheckBox;
    this.chipGroup = chipGroup;
    this.topDivider = topDivider;
    this.middleDivider = middleDivider;
    this.bottomDivider = bottomDivider;
    this.nameEdit = nameEdit;
    this.emailEdit = emailEdit;
    this.phoneEdit = phoneEdit;
    this.addressEdit = addressEdit;
    this.noteEdit = noteEdit;
    this.priceEdit = priceEdit;
    this.quantityEdit = quantityEdit;
    this.ratioEdit = ratioEdit;
    this.stopEdit = stopEdit;
    this.limitEdit = limitEdit;
    this.targetEdit = targetEdit;
    this.settingsPanel = settingsPanel;
    // Stored with its exact project type, so callers can use that class's own methods without a
    // cast.
    this.roundedChartScroll = roundedChartScroll;
    this.listPanel = listPanel;
    this.gridPanel = gridPanel;
    this.leadingIcon = leadingIcon;
    this.trailingIcon = trailingIcon;
    this.statusPanel = statusPanel;
    this.infoPanel = infoPanel;
    this.mainScroll = mainScroll;
    this.formPanel = formPanel;
    this.modeGroup = modeGroup;
    this.sideGroup = sideGroup;
    this.leftPanel = leftPanel;
    this.rightPanel = rightPanel;
    this.tradeScroll = tradeScroll;
    this.historyPanel = historyPanel;
    this.logScroll = logScroll;
    this.orderScroll = orderScroll;
    this.pricePanel = pricePanel;
    this.detailScroll = detailScroll;
    // slideMenu keeps its SlideMenuLayout type for the same reason and exposes that class's
    // methods directly.
    this.slideMenu = slideMenu;
    this.periodSpinner = periodSpinner;
    this.overlayContainer = overlayContainer;
    this.dataScroll = dataScroll;
    // swipeRefresh is stored as given; nothing here registers a refresh listener on it.
    this.swipeRefresh = swipeRefresh;
    // The switches are assigned in the order autoTrade, notify, darkMode, vibrate, sound, alert;
    // an argument list in any other order would swap their meanings without an error.
    this.autoTradeSwitch = autoTradeSwitch;
    this.notifySwitch = notifySwitch;
    this.darkModeSwitch = darkModeSwitch;
    this.vibrateSwitch = vibrateSwitch;
    this.soundSwitch = soundSwitch;
    this.alertSwitch = alertSwitch;
    // The label assignments run from profitLabel to durationLabel in one unbroken block that
    // mirrors the field declarations.
    this.profitLabel = profitLabel;
    this.lossLabel = lossLabel;
    this.balanceLabel = balanceLabel;
    this.equityLabel = equityLabel;
    this.marginLabel = marginLabel;
    this.volumeLabel = volumeLabel;
    this.openPriceLabel = openPriceLabel;
    this.closePriceLabel = closePriceLabel;
    this.highPriceLabel = highPriceLabel;
    this.lowPriceLabel = lowPriceLabel;
    this.spreadLabel = spreadLabel;
    this.swapLabel = swapLabel;
    this.commissionLabel = commissionLabel;
    this.netLabel = netLabel;
    this.grossLabel = grossLabel;
    this.dailyLabel = dailyLabel;
    this.weeklyLabel = weeklyLabel;
    this.monthlyLabel = monthlyLabel;
    this.yearlyLabel = yearlyLabel;
    this.peakLabel = peakLabel;
    this.troughLabel = troughLabel;
    this.rateLabel = rateLabel;
    this.countLabel = countLabel;
    this.streakLabel = streakLabel;
    this.averageLabel = averageLabel;
    this.medianLabel = medianLabel;
    this.maxLabel = maxLabel;
    this.minLabel = minLabel;
    this.sumLabel = sumLabel;
    this.startLabel = startLabel;
    this.endLabel = endLabel;
    this.durationLabel = durationLabel;
    // toggleGroup and the chart-area views follow; todayBars is the third project-specific type
    // stored here.
    this.toggleGroup = toggleGroup;
    this.chartContainer = chartContainer;
    this.todayBars = todayBars;
    this.sparkRow = sparkRow;
    this.legendRow = legendRow;
    this.leftScroll = leftScroll;
    this.centerScroll = centerScroll;
    this.rightScroll = rightScroll;
    this.topScroll = topScroll;
    this.bottomScroll = bottomScroll;
    this.footerScroll = footerScroll;
    // Final assignment; after it every final field has been set exactly once, as Java requires,
    // and the object exposes all its views at once.
    this.footerPanel = footerPanel;
    this.homeBanner = homeBanner;
    this.cardTodayTotal = cardTodayTotal;
    this.advancedSettings = advancedSettings;
    this.advancedSettingsToggle = advancedSettingsToggle;
  }
}
