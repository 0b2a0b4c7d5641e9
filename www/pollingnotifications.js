/**
 * The page's side of the PollingNotifications plug-in. Cordova clobbers window.pollingnotifications
 * with this module; the Java side hands each opened notification to trigger().
 */
var exec = require('cordova/exec');

var SERVICE = 'PollingNotifications';

// The handler given to ready(), and the notifications triggered before it was given: the Java
// side counts a sent trigger as delivered, so none may be lost.
var handler = null;
var pending = [];

module.exports = {
	/** Arms the poll of the config at url every period seconds. */
	set: function (url, period, success, error) {
		exec(success, error, SERVICE, 'set', [url, period]);
	},

	/** Answers 1 when the alarm is set, 0 otherwise. */
	getAlarmSet: function (success, error) {
		exec(success, error, SERVICE, 'getAlarmSet', []);
	},

	/** Polls now. */
	run: function (success, error) {
		exec(success, error, SERVICE, 'run', []);
	},

	/** Gives the handler of opened notifications and asks for those waiting on the Java side. */
	ready: function (onNotification, success, error) {
		handler = onNotification;
		while (pending.length > 0) {
			handler(pending.shift());
		}
		exec(success, error, SERVICE, 'ready', []);
	},

	/** Called by the Java side with a notification's JSON. */
	trigger: function (json) {
		var notification = JSON.parse(json);
		if (handler) {
			handler(notification);
		} else {
			pending.push(notification);
		}
	}
};
