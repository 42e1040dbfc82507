/*
 * Stand-in for the app's own backend, which can't be had here.
 *
 * It stands in for:
 *   - the REST API under /api/v1 (SwapPrefs.apiBaseUrl = http://127.0.0.1:<STUB_PORT>/api/v1):
 *     accounts and tokens, SMS-code login, the item catalog, presigned media upload,
 *     e-mail verification, site config, holiday theme, the translation service and web lookup;
 *   - the object storage that presigned upload URLs point at (PUT/GET /storage/<mediaId>);
 *   - the web host's guide voice tracks (GET /videos/voices/<code>.mp3, from voices/);
 *   - the socket.io realtime server at path /api/socket.io;
 *   - the SMS and e-mail gateways: codes go to an outbox, read at GET /_stub/outbox.
 * Only what the Android client (network/SwapApiClient, network/*Request.kt, SwapSocketManager) calls.
 * /ai/assistant and /ai/rewrite are deliberately not served (404), so the app's on-device
 * fallbacks answer. All data is in memory; seed data comes from seed-items.json and settings.json.
 *
 * Start: cd stubs && npm install && STUB_PORT=8787 node server.js   (listens on 127.0.0.1)
 */
'use strict';

const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { Server } = require('socket.io');

const PORT = Number(process.env.STUB_PORT || 8787);
const HOST = '127.0.0.1';
const API = '/api/v1';
const SIGN_KEY = crypto.randomBytes(32);

function readJson(name) {
  return JSON.parse(fs.readFileSync(path.join(__dirname, name), 'utf8'));
}

// ---------------------------------------------------------------- state

let settings;
let items;
let users;          // id -> user (with password hash)
let accessTokens;   // token -> { userId, expiresAt }
let refreshTokens;  // token -> { userId, expiresAt }
let otpCodes;       // "PURPOSE|phone" -> { code, expiresAt }
let verifications;  // verificationToken -> { phone, purpose, expiresAt }
let emailCodes;     // "userId|email" -> { code, expiresAt }
let media;          // mediaId -> { ownerId, contentType, sizeBytes, purpose, data, completed }
let roomMessages;   // roomId -> [message]
let outbox;         // [{ id, channel, to, purpose, code, text, createdAt }]
let seq;

function hashPassword(password, salt) {
  return crypto.scryptSync(password, salt, 32).toString('hex');
}

function resetState() {
  settings = readJson('settings.json');
  items = readJson('seed-items.json');
  users = new Map();
  accessTokens = new Map();
  refreshTokens = new Map();
  otpCodes = new Map();
  verifications = new Map();
  emailCodes = new Map();
  media = new Map();
  roomMessages = new Map();
  outbox = [];
  seq = 0;
  for (const u of settings.users || []) {
    const { password, ...rest } = u;
    const salt = crypto.randomBytes(8).toString('hex');
    users.set(u.id, { emailVerified: !!u.email, avatarUrl: null, ...rest, salt, passwordHash: hashPassword(password, salt) });
  }
}

const nextId = (prefix) => `${prefix}-${Date.now().toString(36)}${(++seq).toString(36)}`;
const now = () => Date.now();
const randomToken = () => crypto.randomBytes(24).toString('hex');
const sixDigits = () => String(crypto.randomInt(0, 1000000)).padStart(6, '0');

// ---------------------------------------------------------------- helpers

class HttpError extends Error {
  constructor(status, code, message) {
    super(message);
    this.status = status;
    this.code = code;
  }
}
const bad = (message) => new HttpError(400, 'BAD_REQUEST', message);
const unauthorized = (message) => new HttpError(401, 'UNAUTHORIZED', message);
const conflict = (message) => new HttpError(409, 'CONFLICT', message);
const notFound = (message) => new HttpError(404, 'NOT_FOUND', message || 'Не найдено');

function send(res, status, body, headers = {}) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
  res.end(text);
}

// The client reads error.message first and the top-level message second; both are sent.
function sendError(res, err) {
  send(res, err.status, { error: { code: err.code, message: err.message }, message: err.message });
}

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

async function readJsonBody(req) {
  const raw = (await readBody(req)).toString('utf8');
  if (!raw.trim()) return {};
  let parsed;
  try {
    parsed = JSON.parse(raw);
  } catch (e) {
    throw bad('Некорректный JSON в теле запроса');
  }
  if (parsed === null || typeof parsed !== 'object' || Array.isArray(parsed)) throw bad('Тело запроса должно быть JSON-объектом');
  return parsed;
}

const str = (v) => (typeof v === 'string' ? v.trim() : '');
const normPhone = (v) => str(v).replace(/[\s()-]/g, '');
const isPhone = (v) => /^\+?[0-9]{7,15}$/.test(normPhone(v));
const isEmail = (v) => /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(str(v));
const SUPPORTED_LOCALES = ['kk', 'ru', 'en', 'de'];

function publicUser(u) {
  return {
    id: u.id,
    displayName: u.displayName,
    phone: u.phone || '',
    email: u.email || null,
    emailVerified: !!u.emailVerified,
    avatarUrl: u.avatarUrl || null,
    city: u.city || null,
    country: u.country,
    locale: u.locale,
    ratingAvg: u.ratingAvg ?? 5.0,
    ratingCount: u.ratingCount ?? 0,
    completedExchanges: u.completedExchanges ?? 0,
    referralCode: u.referralCode,
    phoneVerified: !!u.phoneVerified,
    identityVerified: !!u.identityVerified,
  };
}

function issueTokens(userId) {
  const accessToken = randomToken();
  const refreshToken = randomToken();
  accessTokens.set(accessToken, { userId, expiresAt: now() + settings.auth.accessTokenTtlSec * 1000 });
  refreshTokens.set(refreshToken, { userId, expiresAt: now() + settings.auth.refreshTokenTtlSec * 1000 });
  return { accessToken, refreshToken, tokenType: 'Bearer', expiresInSec: settings.auth.accessTokenTtlSec };
}

function userForAccessToken(token) {
  const t = accessTokens.get(token);
  if (!t || t.expiresAt <= now()) return null;
  return users.get(t.userId) || null;
}

// Returns the user of the bearer token, or null when no Authorization header is sent.
// A header with a missing, expired or unknown token is always a 401.
function optionalUser(req) {
  const header = req.headers['authorization'];
  if (!header) return null;
  const m = /^Bearer\s+(\S+)$/i.exec(header);
  const user = m ? userForAccessToken(m[1]) : null;
  if (!user) throw unauthorized('Сессия истекла или токен недействителен. Войдите снова.');
  return user;
}

function requireUser(req) {
  const user = optionalUser(req);
  if (!user) throw unauthorized('Требуется авторизация');
  return user;
}

function findUserByIdentifier(identifier) {
  const id = str(identifier).toLowerCase();
  const phone = normPhone(identifier);
  for (const u of users.values()) {
    if ((u.login && u.login.toLowerCase() === id) || (u.email && u.email.toLowerCase() === id) ||
        (isPhone(identifier) && u.phone && u.phone === phone)) return u;
  }
  return null;
}

function findUserByPhone(phone) {
  for (const u of users.values()) if (u.phone && u.phone === phone) return u;
  return null;
}

function findUserByEmail(email) {
  for (const u of users.values()) if (u.email && u.email.toLowerCase() === email) return u;
  return null;
}

function pushOutbox(channel, to, purpose, code, text) {
  const entry = { id: nextId('msg'), channel, to, purpose, code, text, createdAt: new Date().toISOString() };
  outbox.push(entry);
  return entry;
}

function tokenize(text) {
  return String(text || '').toLowerCase().split(/[^\p{L}\p{N}]+/u).filter((w) => w.length > 0);
}

function itemHaystack(it) {
  return [it.title, it.description, it.brand, it.model, it.city, ...(it.specs || [])].filter(Boolean).join(' ').toLowerCase();
}

// ---------------------------------------------------------------- routes: auth

async function register(req, res) {
  const b = await readJsonBody(req);
  // Two body forms: the member registerAccount sends loginOrPhone, the extension sends login.
  const login = str(b.login) || str(b.loginOrPhone);
  const password = typeof b.password === 'string' ? b.password : '';
  if (!login) throw bad('Укажите телефон, email или логин');
  if (password.length < settings.auth.minPasswordLength) {
    throw bad(`Пароль должен быть не короче ${settings.auth.minPasswordLength} символов`);
  }
  if (b.acceptTerms === false) throw bad('Необходимо принять условия использования');
  let email = str(b.email).toLowerCase();
  if (!email && login.includes('@')) email = login.toLowerCase();
  if (email && !isEmail(email)) throw bad('Некорректный email');
  const phone = isPhone(login) ? normPhone(login) : '';
  const loginKey = phone || login.toLowerCase();
  for (const u of users.values()) {
    if (u.login.toLowerCase() === loginKey || (phone && u.phone === phone)) {
      throw conflict('Пользователь с таким логином или номером телефона уже зарегистрирован');
    }
    if (email && u.email && u.email.toLowerCase() === email) {
      throw conflict('Этот email уже привязан к другому аккаунту');
    }
  }
  const country = (str(b.country) || 'KZ').slice(0, 2).toUpperCase();
  const locale = SUPPORTED_LOCALES.includes(str(b.locale)) ? str(b.locale) : 'ru';
  const salt = crypto.randomBytes(8).toString('hex');
  const user = {
    id: nextId('u'),
    login: loginKey,
    phone,
    email: email || null,
    emailVerified: false,
    displayName: str(b.displayName) || login.split('@')[0],
    city: null,
    country,
    locale,
    ratingAvg: 5.0,
    ratingCount: 0,
    completedExchanges: 0,
    referralCode: 'SWAP' + crypto.randomBytes(3).toString('hex').toUpperCase(),
    phoneVerified: false,
    identityVerified: false,
    avatarUrl: null,
    salt,
    passwordHash: hashPassword(password, salt),
  };
  users.set(user.id, user);
  send(res, 201, { user: publicUser(user), tokens: issueTokens(user.id) });
}

async function login(req, res) {
  const b = await readJsonBody(req);
  const identifier = str(b.identifier);
  const password = typeof b.password === 'string' ? b.password : '';
  if (!identifier || !password) throw bad('Укажите логин и пароль');
  const user = findUserByIdentifier(identifier);
  if (!user || hashPassword(password, user.salt) !== user.passwordHash) {
    throw unauthorized('Неверный логин или пароль');
  }
  send(res, 200, { user: publicUser(user), tokens: issueTokens(user.id) });
}

async function refresh(req, res) {
  const b = await readJsonBody(req);
  const token = str(b.refreshToken);
  if (!token) throw bad('Нет refreshToken');
  const t = refreshTokens.get(token);
  if (!t || t.expiresAt <= now() || !users.has(t.userId)) throw unauthorized('Refresh-токен недействителен');
  // Rotation: the used refresh token is spent.
  refreshTokens.delete(token);
  send(res, 200, { tokens: issueTokens(t.userId) });
}

async function otpRequest(req, res) {
  const b = await readJsonBody(req);
  if (!isPhone(b.phone)) throw bad('Некорректный номер телефона');
  const phone = normPhone(b.phone);
  const purpose = (str(b.purpose) || 'LOGIN').toUpperCase();
  const code = sixDigits();
  const ttl = settings.auth.codeTtlSec;
  otpCodes.set(`${purpose}|${phone}`, { code, expiresAt: now() + ttl * 1000 });
  pushOutbox('sms', phone, purpose, code, `SWAP Life: ваш код ${code}. Никому его не сообщайте.`);
  send(res, 200, { sent: true, phone, purpose, expiresInSec: ttl });
}

async function otpVerify(req, res) {
  const b = await readJsonBody(req);
  if (!isPhone(b.phone)) throw bad('Некорректный номер телефона');
  const code = str(b.code);
  if (!code) throw bad('Введите код из SMS');
  const phone = normPhone(b.phone);
  const purpose = (str(b.purpose) || 'LOGIN').toUpperCase();
  const key = `${purpose}|${phone}`;
  const entry = otpCodes.get(key);
  if (!entry || entry.expiresAt <= now() || entry.code !== code) throw bad('Неверный или просроченный код');
  otpCodes.delete(key);
  const verificationToken = randomToken();
  verifications.set(verificationToken, { phone, purpose, expiresAt: now() + settings.auth.codeTtlSec * 1000 });
  send(res, 200, { verified: true, verificationToken, expiresInSec: settings.auth.codeTtlSec });
}

async function loginOtp(req, res) {
  const b = await readJsonBody(req);
  const token = str(b.verificationToken);
  if (!token) throw bad('Нет verificationToken');
  const v = verifications.get(token);
  if (!v || v.expiresAt <= now() || v.purpose !== 'LOGIN') throw unauthorized('Подтверждение недействительно, запросите код снова');
  verifications.delete(token);
  const user = findUserByPhone(v.phone);
  if (!user) throw unauthorized('Пользователь с таким номером не найден');
  user.phoneVerified = true;
  send(res, 200, { user: publicUser(user), tokens: issueTokens(user.id) });
}

// ---------------------------------------------------------------- routes: catalog

const SORTS = ['newest', 'nearby'];

function searchItems(req, res, { url }) {
  optionalUser(req);
  const p = url.searchParams;
  const q = tokenize(p.get('q'));
  const category = str(p.get('category')).toLowerCase();
  const country = str(p.get('country')).toUpperCase();
  const mode = str(p.get('exchangeMode')).toUpperCase();
  const num = (name) => {
    const raw = p.get(name);
    if (raw === null || raw === '') return null;
    const n = Number(raw);
    if (!Number.isFinite(n)) throw bad(`Параметр ${name} должен быть числом`);
    return n;
  };
  const minValue = num('minValue');
  const maxValue = num('maxValue');
  const sort = str(p.get('sort')) || 'newest';
  if (!SORTS.includes(sort)) throw bad(`Неизвестная сортировка: ${sort}`);
  const limit = num('limit') ?? 24;
  if (!Number.isInteger(limit) || limit < 1 || limit > 100) throw bad('limit должен быть от 1 до 100');

  let found = items.filter((it) => {
    if (q.length) {
      const hay = itemHaystack(it);
      if (!q.every((w) => hay.includes(w))) return false;
    }
    if (category && it.categorySlug !== category && it.parentCategorySlug !== category) return false;
    if (country && String(it.country).toUpperCase() !== country) return false;
    if (mode && String(it.exchangeMode).toUpperCase() !== mode) return false;
    // Amounts are compared as they are, in the item's own currency (the seed is all EUR).
    const amount = Number(it.exchangeValue && it.exchangeValue.amount);
    if (minValue !== null && !(amount >= minValue)) return false;
    if (maxValue !== null && !(amount <= maxValue)) return false;
    return true;
  });
  if (sort === 'nearby') {
    const d = (it) => (typeof it.distanceKm === 'number' ? it.distanceKm : Infinity);
    found.sort((a, b) => d(a) - d(b));
  } else {
    found.sort((a, b) => String(b.publishedAt).localeCompare(String(a.publishedAt)));
  }
  send(res, 200, { data: found.slice(0, limit) });
}

// ---------------------------------------------------------------- routes: media

function baseUrl(req) {
  return `http://${req.headers.host || `${HOST}:${PORT}`}`;
}

function signUpload(mediaId, expires) {
  return crypto.createHmac('sha256', SIGN_KEY).update(`${mediaId}|${expires}`).digest('hex');
}

function mediaView(req, id, m) {
  const url = `${baseUrl(req)}/storage/${id}`;
  return {
    id,
    type: m.contentType.startsWith('video/') ? 'video' : 'image',
    url,
    thumbUrl: url,
    contentType: m.contentType,
    sizeBytes: m.data ? m.data.length : 0,
    purpose: m.purpose,
    status: m.completed ? 'READY' : 'PENDING',
  };
}

async function mediaUploadUrl(req, res) {
  const user = requireUser(req);
  const b = await readJsonBody(req);
  const filename = str(b.filename);
  const contentType = str(b.contentType).toLowerCase();
  const sizeBytes = b.sizeBytes;
  if (!filename) throw bad('Нет имени файла');
  if (!/^(image|video)\/[a-z0-9.+-]+$/.test(contentType)) throw bad('Допустимы только изображения и видео');
  if (typeof sizeBytes !== 'number' || !Number.isInteger(sizeBytes) || sizeBytes <= 0) throw bad('Некорректный размер файла');
  if (sizeBytes > settings.media.maxSizeBytes) throw bad('Файл слишком большой');
  const mediaId = nextId('media');
  const expires = now() + settings.media.uploadUrlTtlSec * 1000;
  media.set(mediaId, {
    ownerId: user.id, filename, contentType, declaredSize: sizeBytes,
    purpose: str(b.purpose) || 'ITEM', data: null, completed: false,
  });
  const uploadUrl = `${baseUrl(req)}/storage/${mediaId}?expires=${expires}&signature=${signUpload(mediaId, expires)}`;
  send(res, 200, { mediaId, uploadUrl, method: 'PUT', headers: { 'Content-Type': contentType }, expiresInSec: settings.media.uploadUrlTtlSec });
}

// The presigned PUT, as object storage answers it: 403 for a bad or expired signature.
async function storagePut(req, res, { url, param: mediaId }) {
  const m = media.get(mediaId);
  const expires = Number(url.searchParams.get('expires'));
  const signature = url.searchParams.get('signature') || '';
  const expected = signUpload(mediaId, expires);
  const sigOk = signature.length === expected.length && crypto.timingSafeEqual(Buffer.from(signature), Buffer.from(expected));
  if (!m || !sigOk) throw new HttpError(403, 'SIGNATURE_MISMATCH', 'Подпись ссылки загрузки неверна');
  if (expires <= now()) throw new HttpError(403, 'EXPIRED', 'Ссылка загрузки истекла');
  const sentType = String(req.headers['content-type'] || '').split(';')[0].trim().toLowerCase();
  if (sentType !== m.contentType) throw new HttpError(403, 'SIGNATURE_MISMATCH', 'Content-Type не совпадает с подписанным');
  if (m.completed) throw conflict('Файл уже подтверждён');
  const data = await readBody(req);
  if (data.length === 0) throw bad('Пустой файл');
  if (data.length > settings.media.maxSizeBytes) throw bad('Файл слишком большой');
  m.data = data;
  res.writeHead(200);
  res.end();
}

function storageGet(req, res, { param: mediaId }) {
  const m = media.get(mediaId);
  if (!m || !m.completed) throw notFound('Файл не найден');
  res.writeHead(200, { 'Content-Type': m.contentType, 'Content-Length': m.data.length });
  res.end(m.data);
}

function mediaComplete(req, res, { param: mediaId }) {
  const user = requireUser(req);
  const m = media.get(mediaId);
  if (!m || m.ownerId !== user.id) throw notFound('Медиафайл не найден');
  if (!m.data) throw conflict('Файл ещё не загружен');
  m.completed = true;
  send(res, 200, mediaView(req, mediaId, m));
}

// The web host's guide voice tracks (<web host>/videos/voices/<code>.mp3), from stubs/voices/.
function voiceTrack(req, res, { param: code }) {
  const file = path.join(__dirname, 'voices', `${code}.mp3`);
  if (!fs.existsSync(file)) throw notFound('Озвучка не найдена');
  const data = fs.readFileSync(file);
  res.writeHead(200, { 'Content-Type': 'audio/mpeg', 'Content-Length': data.length });
  res.end(data);
}

// ---------------------------------------------------------------- routes: me / email

async function emailRequestCode(req, res) {
  const user = requireUser(req);
  const b = await readJsonBody(req);
  const email = str(b.email).toLowerCase();
  if (!isEmail(email)) throw bad('Некорректный email');
  const owner = findUserByEmail(email);
  if (owner && owner.id !== user.id) throw conflict('Этот email уже привязан к другому аккаунту');
  const code = sixDigits();
  const ttl = settings.auth.codeTtlSec;
  emailCodes.set(`${user.id}|${email}`, { code, expiresAt: now() + ttl * 1000 });
  pushOutbox('email', email, 'EMAIL_VERIFY', code, `Код подтверждения email в SWAP Life: ${code}`);
  send(res, 200, { sent: true, email, expiresInSec: ttl });
}

async function emailConfirm(req, res) {
  const user = requireUser(req);
  const b = await readJsonBody(req);
  const email = str(b.email).toLowerCase();
  const code = str(b.code);
  if (!isEmail(email)) throw bad('Некорректный email');
  if (!code) throw bad('Введите код из письма');
  const key = `${user.id}|${email}`;
  const entry = emailCodes.get(key);
  if (!entry || entry.expiresAt <= now() || entry.code !== code) throw bad('Неверный или просроченный код');
  const owner = findUserByEmail(email);
  if (owner && owner.id !== user.id) throw conflict('Этот email уже привязан к другому аккаунту');
  emailCodes.delete(key);
  user.email = email;
  user.emailVerified = true;
  send(res, 200, { verified: true, user: publicUser(user) });
}

// ---------------------------------------------------------------- routes: public config, translation, lookup

function siteConfig(req, res) {
  send(res, 200, settings.siteConfig);
}

function holidayTheme(req, res, { url }) {
  const country = str(url.searchParams.get('country')).toUpperCase();
  const themes = settings.holidayThemes || {};
  const active = themes[country] || themes.default || { enabled: false, preset: 'NONE', customTitle: null };
  send(res, 200, { country: country || null, active });
}

// Stand-in translation: Russian is the source language; any other target marks the text "[xx] ".
function translateText(text, lang) {
  return lang === 'ru' ? text : `[${lang}] ${text}`;
}

function targetLangOf(b) {
  const lang = str(b.targetLang).toLowerCase();
  if (!/^[a-z]{2,3}(-[a-z0-9]{2,8})?$/.test(lang)) throw bad('Некорректный targetLang');
  return lang;
}

async function publicTranslate(req, res) {
  const b = await readJsonBody(req);
  const lang = targetLangOf(b);
  const texts = b.texts;
  if (!texts || typeof texts !== 'object' || Array.isArray(texts)) throw bad('texts должен быть объектом');
  const data = {};
  for (const [k, v] of Object.entries(texts)) {
    if (typeof v !== 'string') throw bad(`texts.${k} должен быть строкой`);
    data[k] = translateText(v, lang);
  }
  send(res, 200, { targetLang: lang, data });
}

async function translateDynamic(req, res) {
  const b = await readJsonBody(req);
  const lang = targetLangOf(b);
  if (!Array.isArray(b.items)) throw bad('items должен быть массивом');
  const translations = {};
  for (const it of b.items) {
    if (!it || typeof it.key !== 'string' || typeof it.text !== 'string') throw bad('Каждый элемент items: {key, text}');
    translations[it.key] = translateText(it.text, lang);
  }
  send(res, 200, { targetLang: lang, translations });
}

async function webLookup(req, res) {
  const b = await readJsonBody(req);
  const query = str(b.query);
  if (!query) throw bad('Пустой запрос');
  const words = tokenize(query).filter((w) => w.length >= 2);
  const googleSearchUrl = 'https://www.google.com/search?q=' + encodeURIComponent(`${query} характеристики цена`);
  const need = Math.max(1, Math.ceil(words.length / 2));
  const scored = items
    .map((it) => {
      const hay = itemHaystack(it);
      return { it, score: words.filter((w) => hay.includes(w)).length };
    })
    .filter((s) => s.score >= need)
    .sort((a, b) => b.score - a.score);
  if (!scored.length) {
    send(res, 200, {
      found: false, provider: 'stub-catalog', title: null, brand: null, model: null,
      summary: `По запросу «${query}» в каталоге ничего не найдено`, specs: [], approxPriceRange: null, googleSearchUrl,
    });
    return;
  }
  const best = scored[0].it;
  const same = scored.filter((s) => s.score === scored[0].score).map((s) => s.it)
    .filter((it) => it.exchangeValue && it.exchangeValue.currency === best.exchangeValue.currency);
  const amounts = same.map((it) => Number(it.exchangeValue.amount)).filter(Number.isFinite);
  const lo = Math.min(...amounts);
  const hi = Math.max(...amounts);
  const cur = best.exchangeValue.currency;
  send(res, 200, {
    found: true,
    provider: 'stub-catalog',
    title: best.title,
    brand: best.brand || null,
    model: best.model || null,
    summary: best.description || '',
    specs: best.specs || [],
    approxPriceRange: lo === hi ? `${lo} ${cur}` : `${lo}–${hi} ${cur}`,
    googleSearchUrl,
  });
}

// ---------------------------------------------------------------- routes: partner side (realtime)

let io;

async function postRoomMessage(req, res, { param: roomId }) {
  const sender = optionalUser(req);
  const b = await readJsonBody(req);
  const body = str(b.body);
  if (!body) throw bad('Пустое сообщение');
  const message = {
    id: nextId('msg'),
    roomId,
    body,
    sender: {
      id: sender ? sender.id : 'partner',
      displayName: str(b.senderName) || (sender ? sender.displayName : 'Собеседник'),
    },
    createdAt: new Date().toISOString(),
  };
  if (!roomMessages.has(roomId)) roomMessages.set(roomId, []);
  roomMessages.get(roomId).push(message);
  // The stub knows no room members: every connected client but the sender's own gets it.
  const target = sender ? io.except(`user:${sender.id}`) : io;
  target.emit('message:new', { roomId, message });
  send(res, 201, { roomId, message });
}

async function postNotification(req, res) {
  const user = optionalUser(req);
  const b = await readJsonBody(req);
  const title = str(b.title);
  const body = str(b.body);
  if (!title && !body) throw bad('Нужен title или body');
  const notification = {
    id: nextId('ntf'),
    title: title || 'SWAP Life',
    body,
    type: str(b.type) || 'SYSTEM',
    createdAt: new Date().toISOString(),
  };
  // With a token it goes to that user's clients, without one to every connected client.
  const target = user ? io.to(`user:${user.id}`) : io;
  const delivered = (await target.fetchSockets()).length;
  target.emit('notification:new', notification);
  send(res, 201, { notification, delivered });
}

// ---------------------------------------------------------------- routes: /_stub (test hooks)

function stubOutbox(req, res, { url }) {
  const to = url.searchParams.get('to');
  let list = outbox;
  if (to) {
    const key = to.includes('@') ? to.trim().toLowerCase() : normPhone(to);
    list = list.filter((m) => m.to === key);
  }
  send(res, 200, { data: list });
}

async function stubExpireToken(req, res) {
  const b = await readJsonBody(req);
  const token = str(b.token);
  if (!token) throw bad('Нет token');
  const t = accessTokens.get(token) || refreshTokens.get(token);
  if (!t) throw notFound('Токен не найден');
  t.expiresAt = now() - 1;
  send(res, 200, { expired: true, kind: accessTokens.has(token) ? 'access' : 'refresh' });
}

// ---------------------------------------------------------------- router

const routes = [
  ['POST', /^\/api\/v1\/auth\/register$/, register],
  ['POST', /^\/api\/v1\/auth\/login$/, login],
  ['POST', /^\/api\/v1\/auth\/refresh$/, refresh],
  ['POST', /^\/api\/v1\/auth\/otp\/request$/, otpRequest],
  ['POST', /^\/api\/v1\/auth\/otp\/verify$/, otpVerify],
  ['POST', /^\/api\/v1\/auth\/login\/otp$/, loginOtp],
  ['GET', /^\/api\/v1\/items$/, searchItems],
  ['POST', /^\/api\/v1\/media\/upload-url$/, mediaUploadUrl],
  ['POST', /^\/api\/v1\/media\/([^/]+)\/complete$/, mediaComplete],
  ['PUT', /^\/storage\/([^/]+)$/, storagePut],
  ['GET', /^\/storage\/([^/]+)$/, storageGet],
  ['GET', /^\/videos\/voices\/([a-z]{2,3})\.mp3$/, voiceTrack],
  ['POST', /^\/api\/v1\/me\/email\/request-code$/, emailRequestCode],
  ['POST', /^\/api\/v1\/me\/email\/confirm$/, emailConfirm],
  ['GET', /^\/api\/v1\/public\/site-config$/, siteConfig],
  ['GET', /^\/api\/v1\/theme\/holiday$/, holidayTheme],
  ['POST', /^\/api\/v1\/public\/translate$/, publicTranslate],
  ['POST', /^\/api\/v1\/ai\/translate-dynamic$/, translateDynamic],
  ['POST', /^\/api\/v1\/ai\/web-lookup$/, webLookup],
  ['POST', /^\/api\/v1\/rooms\/([^/]+)\/messages$/, postRoomMessage],
  ['POST', /^\/api\/v1\/notifications$/, postNotification],
  ['GET', /^\/_stub\/outbox$/, stubOutbox],
  ['POST', /^\/_stub\/expire-token$/, stubExpireToken],
];

async function handle(req, res) {
  const url = new URL(req.url, 'http://stub');
  try {
    for (const [method, re, fn] of routes) {
      if (method !== req.method) continue;
      const m = re.exec(url.pathname);
      if (!m) continue;
      const param = m[1] !== undefined ? decodeURIComponent(m[1]) : undefined;
      await fn(req, res, { url, param });
      return;
    }
    throw notFound(`Нет маршрута ${req.method} ${url.pathname}`);
  } catch (err) {
    if (err instanceof HttpError) {
      if (!res.headersSent) sendError(res, err);
    } else {
      console.error(err);
      if (!res.headersSent) send(res, 500, { error: { code: 'INTERNAL', message: 'Внутренняя ошибка' }, message: 'Внутренняя ошибка' });
    }
  }
}

// ---------------------------------------------------------------- start

resetState();
const server = http.createServer((req, res) => { handle(req, res); });

io = new Server(server, { path: '/api/socket.io' });

io.use((socket, next) => {
  const token = socket.handshake.auth && socket.handshake.auth.token;
  const user = typeof token === 'string' ? userForAccessToken(token) : null;
  if (!user) return next(new Error('unauthorized'));
  socket.data.userId = user.id;
  next();
});

io.on('connection', (socket) => {
  socket.join(`user:${socket.data.userId}`);
  socket.on('room:join', (payload, ack) => {
    const roomId = payload && typeof payload.roomId === 'string' ? payload.roomId : '';
    if (roomId) socket.join(`room:${roomId}`);
    if (typeof ack === 'function') ack({ ok: !!roomId, roomId });
  });
  socket.on('typing', (payload) => {
    const roomId = payload && typeof payload.roomId === 'string' ? payload.roomId : '';
    // Passed on, once this client has joined the room, to every other user's clients (the stub knows no room members).
    if (!roomId || !socket.rooms.has(`room:${roomId}`)) return;
    io.except(`user:${socket.data.userId}`).emit('typing', { roomId, typing: payload.typing === true, userId: socket.data.userId });
  });
});

server.listen(PORT, HOST, () => {
  console.log(`stub server listening on http://${HOST}:${PORT} (REST ${API}, socket.io /api/socket.io)`);
});
