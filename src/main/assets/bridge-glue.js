// Gives a portal page that loaded without Capacitor's injected script (one answered by a service
// worker, or reached by a POST form) the app's plugins over the bridge's message channel,
// window.androidBridge:
//   window.Capacitor.Plugins.<Device|Game|Risk|Push>.<method>(options) -> Promise
//   window.Capacitor.Plugins.<name>.addListener(eventName, callback)
// A page with Capacitor's script already has them; a page that has this glue keeps it.
(function (win) {
  var bridge = win.androidBridge;
  var cap = win.Capacitor;
  if (!bridge || (cap && (cap.nativePromise || cap.fromNative))) return;
  cap = win.Capacitor = cap || {};
  var handlers = {};
  var lastId = 0;

  function post(pluginId, methodName, options, handler) {
    var callbackId = 'glue' + (++lastId);
    handlers[callbackId] = handler;
    bridge.postMessage(JSON.stringify({
      callbackId: callbackId, pluginId: pluginId, methodName: methodName, options: options || {}
    }));
  }

  // Answers: window.Capacitor.fromNative(result) from the JavaScript-interface bridge, or
  // androidBridge.onmessage with the result as JSON text from the web-message bridge.
  cap.fromNative = function (result) {
    var handler = handlers[result.callbackId];
    if (!handler) return;
    if (!result.save) delete handlers[result.callbackId];
    handler(result);
  };
  bridge.onmessage = function (event) {
    cap.fromNative(JSON.parse(event.data));
  };

  function plugin(name, methods) {
    var p = {};
    methods.forEach(function (methodName) {
      p[methodName] = function (options) {
        return new Promise(function (resolve, reject) {
          post(name, methodName, options, function (result) {
            if (result.success) resolve(result.data); else reject(result.error);
          });
        });
      };
    });
    p.addListener = function (eventName, callback) {
      post(name, 'addListener', { eventName: eventName }, function (result) {
        callback(result.data);
      });
    };
    return p;
  }

  var plugins = {
    Device: ['issueAuthNonce'],
    Game: ['openGame', 'walletUpdate', 'closeGame'],
    Risk: ['getSignals', 'attest'],
    Push: ['getPermission', 'registerPush']
  };
  cap.Plugins = cap.Plugins || {};
  Object.keys(plugins).forEach(function (name) {
    cap.Plugins[name] = cap.Plugins[name] || plugin(name, plugins[name]);
  });
})(window);
