package cn.milalia.biz;

/**
 * The downloaded game is not newer than the installed one: there is nothing to install. Toasts
 * srec_app_installed, as InstallDoneHandler does.
 */
final class InstallToastHandler extends InstallDoneHandler {

	/**
	 * It overrides nothing, so it behaves exactly like InstallDoneHandler.
	 */
	InstallToastHandler(InstallManager owner) {
		super(owner);
	}

}
