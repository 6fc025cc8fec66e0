/* MD5 (RFC 1321) - hexMD5(s) : s est une chaine d'octets (codes 0-255). */
function hexMD5(s) {
  var K = [], R = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21],
    H = [0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476],
    n = s.length, len = ((n + 8) >> 6) * 16 + 16, W = [], i, j, a, b, c, d, f, g, t, o = '';
  for (i = 0; i < 64; i++) K[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
  for (i = 0; i < len; i++) W[i] = 0;
  for (i = 0; i < n; i++) W[i >> 2] |= (s.charCodeAt(i) & 255) << ((i % 4) * 8);
  W[n >> 2] |= 0x80 << ((n % 4) * 8);
  W[len - 2] = (n * 8) | 0;
  W[len - 1] = (n / 536870912) | 0;
  for (i = 0; i < len; i += 16) {
    a = H[0]; b = H[1]; c = H[2]; d = H[3];
    for (j = 0; j < 64; j++) {
      if (j < 16) { f = (b & c) | (~b & d); g = j; }
      else if (j < 32) { f = (d & b) | (~d & c); g = (5 * j + 1) % 16; }
      else if (j < 48) { f = b ^ c ^ d; g = (3 * j + 5) % 16; }
      else { f = c ^ (b | ~d); g = (7 * j) % 16; }
      t = d; d = c; c = b;
      f = (a + f + K[j] + W[i + g]) | 0;
      g = R[(j >> 4) * 4 + (j % 4)];
      b = (b + ((f << g) | (f >>> (32 - g)))) | 0;
      a = t;
    }
    H[0] = (H[0] + a) | 0; H[1] = (H[1] + b) | 0; H[2] = (H[2] + c) | 0; H[3] = (H[3] + d) | 0;
  }
  for (i = 0; i < 16; i++) o += ((H[i >> 2] >>> ((i % 4) * 8 + 4)) & 15).toString(16) + ((H[i >> 2] >>> ((i % 4) * 8)) & 15).toString(16);
  return o;
}
