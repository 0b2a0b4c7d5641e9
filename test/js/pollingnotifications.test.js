// The JavaScript module, loaded as cordova.js loads it, with cordova/exec recording the calls.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');

const source = fs.readFileSync(path.join(__dirname, '../../www/pollingnotifications.js'), 'utf8');

function load() {
	const calls = [];
	const exec = (success, error, service, action, args) => calls.push({ success, error, service, action, args });
	const module = { exports: {} };
	new Function('require', 'exports', 'module', source)(() => exec, module.exports, module);
	return { pollingnotifications: module.exports, calls };
}

// The statement PollingNotifications.trigger sends the page, run as the page runs it.
function sendTrigger(pollingnotifications, notification) {
	const json = JSON.stringify(notification).replace(/\\/g, '\\\\').replace(/"/g, '\\"');
	new Function('pollingnotifications', 'pollingnotifications.trigger("' + json + '");')(pollingnotifications);
}

test('each call reaches exec with the service, action and arguments', () => {
	const { pollingnotifications, calls } = load();
	const ok = () => {};
	const fail = () => {};
	pollingnotifications.set('http://127.0.0.1/config.json', 3600, ok, fail);
	pollingnotifications.getAlarmSet(ok, fail);
	pollingnotifications.run(ok, fail);
	pollingnotifications.ready(() => {}, ok, fail);
	assert.deepStrictEqual(calls, [
		{ success: ok, error: fail, service: 'PollingNotifications', action: 'set', args: ['http://127.0.0.1/config.json', 3600] },
		{ success: ok, error: fail, service: 'PollingNotifications', action: 'getAlarmSet', args: [] },
		{ success: ok, error: fail, service: 'PollingNotifications', action: 'run', args: [] },
		{ success: ok, error: fail, service: 'PollingNotifications', action: 'ready', args: [] },
	]);
});

test('triggers reach the handler as objects, also when they came before ready', () => {
	const { pollingnotifications } = load();
	const early = { id: 'A', title: 'Say "hi" \\o/' };
	const late = { id: 'B', title: 'C:\\ "quoted"', shortText: 'line\nbreak' };
	const received = [];
	sendTrigger(pollingnotifications, early);
	pollingnotifications.ready((n) => received.push(n));
	sendTrigger(pollingnotifications, late);
	assert.deepStrictEqual(received, [early, late]);
});
