// Page side of the XunaroNative bridge: posts {op, id, ...} and resolves the reply that carries the same id.
(() => {
  const pending = new Map();
  let next = 0;
  XunaroNative.onmessage = event => { const reply = JSON.parse(event.data); const resolve = pending.get(reply.id); if (resolve) { pending.delete(reply.id); resolve(reply); } };
  window.xunaroNative = (op, fields) => new Promise(resolve => { const id = String(++next); pending.set(id, resolve); XunaroNative.postMessage(JSON.stringify({ ...fields, op, id })); });
})();
