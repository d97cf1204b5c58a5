package com.brisato.lib.controller;

/**
 * The example game: a GeneralControllerActivity that receives the controller callbacks (the
 * controller service hands them to the listener interfaces the activity implements) and gives
 * controller keys to the exit manager, as the SDK's Unity activities do.
 */
public class ExampleGameActivity extends GeneralControllerActivity implements OnKeyListener, OnSimpleStickListener {

    @Override
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
        Gamepad.record("keyDown " + keyCode);
        mControllerService.getExitManager().handleKey(keyCode, event.getAction());
    }

    @Override
    public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {
        Gamepad.record("keyUp " + keyCode);
    }

    @Override
    public void onLeftStickChanged(int playerOrder, float x, float y) {
        Gamepad.record("leftStick " + x + " " + y);
    }

    @Override
    public void onRightStickChanged(int playerOrder, float x, float y) {
        Gamepad.record("rightStick " + x + " " + y);
    }
}
