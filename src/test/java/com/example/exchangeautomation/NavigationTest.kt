package com.example.exchangeautomation

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.ui.ClickHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Start, drawer and tabs. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @After
    fun finish() = TestApp.finish()

    private fun swipe(menu: SlideMenuLayout, fromX: Float, toX: Float, moves: Int, stepMs: Long) {
        val y = menu.height * 0.55f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, at: Long) = menu.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, fromX, down)
        for (i in 1..moves) send(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / moves, down + i * stepMs)
        send(MotionEvent.ACTION_UP, toX, down + (moves + 1) * stepMs)
    }

    @Test
    fun startsOnTheHomeTab() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        val b = activity.binding
        assertEquals(R.id.nav_home, b.bottomNavigation.selectedItemId)
        assertEquals(View.VISIBLE, b.overlayContainer.visibility)
        assertEquals(View.GONE, b.mainScroll.visibility)
        assertEquals("$0.00", b.balanceLabel.text.toString())
        assertTrue((b.historyPanel.getChildAt(0) as android.widget.TextView).text.startsWith("No transfers yet"))
    }

    @Test
    fun edgeSwipeOpensTheDrawerAndATapCloses() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        val menu = activity.binding.slideMenu
        swipe(menu, 4f, menu.width * 0.7f, 12, 16)
        phone.tick(600)
        assertEquals(1f, menu.openProgress, 0.001f)
        assertEquals(View.VISIBLE, activity.binding.leftPanel.visibility)
        swipe(menu, menu.width * 0.9f, menu.width * 0.9f, 0, 16)
        phone.tick(600)
        assertFalse(menu.isOpen)
    }

    @Test
    fun dragReleaseSettlesByHalfwayAndFling() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        val menu = activity.binding.slideMenu
        // Slow release short of halfway closes again.
        swipe(menu, 4f, menu.width * 0.25f, 20, 40)
        phone.tick(600)
        assertFalse(menu.isOpen)
        // A fast leftward fling closes even from fully open.
        activity.openDrawer()
        phone.tick(600)
        swipe(menu, menu.width * 0.85f, menu.width * 0.75f, 1, 5)
        swipe(menu, menu.width * 0.8f, menu.width * 0.2f, 3, 8)
        phone.tick(600)
        assertFalse(menu.isOpen)
    }

    @Test
    fun drawerButtonsOpenAndClose() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        val b = activity.binding
        b.toolbarIconButton.performClick()
        phone.tick(600)
        assertTrue(b.slideMenu.isOpen)
        b.closeIconButton.performClick()
        phone.tick(600)
        assertFalse(b.slideMenu.isOpen)
        b.contentIcon.performClick()
        phone.tick(600)
        assertTrue(b.slideMenu.isOpen)
        ClickHandler(activity, 99).onClick(b.importButton)
        phone.tick(600)
        assertFalse(b.slideMenu.isOpen)
    }

    @Test
    fun tabsSwitchAndLeavingHomeHidesTheBanner() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        val b = activity.binding
        b.homeBanner.visibility = View.VISIBLE
        b.bottomNavigation.selectedItemId = R.id.nav_screen_settings
        phone.tick(100)
        assertEquals(View.VISIBLE, b.mainScroll.visibility)
        assertEquals(View.GONE, b.homeBanner.visibility)
        b.bottomNavigation.selectedItemId = R.id.nav_schedule
        phone.tick(100)
        assertEquals(View.VISIBLE, b.dataScroll.visibility)
        activity.openTab("Reports")
        phone.tick(100)
        assertEquals(R.id.tab_reports, b.toggleGroup.checkedButtonId)
        b.bottomNavigation.selectedItemId = R.id.nav_home
        phone.tick(100)
        assertEquals(View.VISIBLE, b.overlayContainer.visibility)
    }

    @Test
    fun missingPermissionsGateTheTabsAndShowTheBar() {
        val phone = TestApp.phone(permissions = false)
        val activity = TestApp.start(phone)
        val b = activity.binding
        assertEquals("permissions", activity.bottomBar?.tag)
        b.bottomNavigation.selectedItemId = R.id.nav_screen_settings
        phone.tick(100)
        assertEquals(R.id.nav_home, b.bottomNavigation.selectedItemId)
        assertEquals(View.GONE, b.mainScroll.visibility)
        assertNotNull(shadowOf(activity).lastRequestedPermission)
        phone.grantPermissions().enableAccessibility()
        activity.refreshStatus()
        assertEquals("off", activity.bottomBar?.tag)
    }

    @Test
    fun scheduleButtonTellsOnceThatSchedulesAreComing() {
        val phone = TestApp.phone()
        val activity = TestApp.start(phone)
        ClickHandler(activity, 2).onClick(activity.binding.tertiaryButton)
        phone.tick(100)
        assertEquals(R.id.nav_schedule, activity.binding.bottomNavigation.selectedItemId)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Schedules are coming soon"))
        assertFalse(activity.showComingSoon())
        assertNull(if (activity.comingSoonPending) "pending" else null)
    }
}
