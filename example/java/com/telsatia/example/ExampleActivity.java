/*
 * Tells the shared launcher base which screens the example game opens: the platform's own
 * user-flow and game activities, with no AIR runtime needed.
 */
package com.telsatia.example;

import com.telsatia.lib.app.YGBaseActivity;
import com.telsatia.lib.app.YGGameActivity;
import com.telsatia.lib.app.YGUserFlowActivity;

/** The example game's launcher: a web game, so it needs no AIR runtime. */
public class ExampleActivity extends YGBaseActivity {
	@Override
	public boolean isAIRRequired() {
		return false;
	}

	@Override
	protected Class<?> getUserFlowActitity() {
		return YGUserFlowActivity.class;
	}

	@Override
	protected Class<?> getGameActitity() {
		return YGGameActivity.class;
	}
}
