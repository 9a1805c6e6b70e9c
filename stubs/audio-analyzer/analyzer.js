#!/usr/bin/env node
// Stand-in for the Essentia streaming extractor (essentia_streaming_extractor_freesound), which no
// registry serves here. Same call: analyzer <audio file> <result .yaml>. It writes only the keys
// that Noxplorer's Audio class reads, as JSON (a subset of YAML), each computed from the decoded
// samples of the given file: audio-decode decodes it, essentia.js (Essentia built for
// WebAssembly) computes the descriptors. Its own short code mixes to mono and resamples to
// 44.1 kHz, and computes the sound start frame (the first 1024-sample frame above -60 dB) and the
// average loudness (mean over max of the frames' Essentia loudness). A file it cannot decode makes it exit non-zero.
import fs from 'fs';
import decode from 'audio-decode';
import essentiaJs from 'essentia.js';

const [input, output] = process.argv.slice(2);
if (!input || !output) {
  console.error('usage: analyzer <audio file> <result .yaml>');
  process.exit(2);
}

let audio;
try {
  audio = await decode(fs.readFileSync(input));
} catch (e) {
  console.error(`cannot decode ${input}: ${e.message}`);
  process.exit(1);
}

const essentia = new essentiaJs.Essentia(essentiaJs.EssentiaWASM);
const RATE = 44100;
const FRAME = 2048;
const HOP = 1024;
const toArray = (v) => Array.from(essentia.vectorToArray(v));
const mean = (xs) => xs.reduce((a, b) => a + b, 0) / Math.max(xs.length, 1);
const meanOfVectors = (vs) => vs.length === 0 ? [0] : vs[0].map((_, i) => mean(vs.map((v) => v[i])));

// mono at 44.1 kHz, as the extractor analyzes it (linear interpolation: Essentia's Resample does
// not run in this build)
const channels = audio.channelData;
const step = audio.sampleRate / RATE;
const samples = new Float32Array(Math.floor(channels[0].length / step));
samples.forEach((_, i) => {
  const at = i * step, low = Math.floor(at), high = Math.min(low + 1, channels[0].length - 1);
  for (const channel of channels) {
    samples[i] += (channel[low] + (channel[high] - channel[low]) * (at - low)) / channels.length;
  }
});
const signal = essentia.arrayToVector(samples);
if (samples.length === 0) {
  console.error(`no samples in ${input}`);
  process.exit(1);
}

const flux = [], centroid = [], zcr = [], mfcc = [], pitch = [], pitchConfidence = [], hpcp = [], loudness = [];
let soundStartFrame = -1;
for (let start = 0, index = 0; start === 0 || start + FRAME <= samples.length; start += HOP, index++) {
  const frame = new Float32Array(FRAME);
  frame.set(samples.subarray(start, start + FRAME));
  const rms = Math.sqrt(mean(Array.from(frame, (x) => x * x)));
  if (soundStartFrame < 0 && rms > 1e-3) soundStartFrame = index;
  const frameVector = essentia.arrayToVector(frame);
  const spectrum = essentia.Spectrum(essentia.Windowing(frameVector, true, FRAME, 'hann').frame, FRAME).spectrum;
  flux.push(essentia.Flux(spectrum).flux);
  centroid.push(essentia.Centroid(spectrum, RATE / 2).centroid);
  zcr.push(essentia.ZeroCrossingRate(frameVector).zeroCrossingRate);
  mfcc.push(toArray(essentia.MFCC(spectrum).mfcc));
  const yin = essentia.PitchYinFFT(spectrum, FRAME);
  pitch.push(yin.pitch);
  pitchConfidence.push(yin.pitchConfidence);
  const peaks = essentia.SpectralPeaks(spectrum);
  hpcp.push(toArray(essentia.HPCP(peaks.frequencies, peaks.magnitudes).hpcp));
  loudness.push(essentia.Loudness(frameVector).loudness);
}

let bpm = 0;
try {
  bpm = essentia.RhythmExtractor2013(signal, 208, 'degara').bpm;
} catch (e) {
  // too short for a beat: no tempo
}
const key = essentia.KeyExtractor(signal, true, 4096, 4096, 12, 3500, 60, 25, 0.2, 'krumhansl');
const maxLoudness = Math.max(...loudness);

const result = {
  metadata: { audio_properties: { length: samples.length / RATE } },
  lowlevel: {
    sound_start_frame: Math.max(soundStartFrame, 0),
    loudness_ebu128: { integrated: essentia.LoudnessEBUR128(signal, signal, 0.1, RATE).integratedLoudness },
    average_loudness: maxLoudness > 0 ? mean(loudness) / maxLoudness : 0,
    spectral_flux: { mean: mean(flux) },
    spectral_centroid: { mean: mean(centroid) },
    zerocrossingrate: { mean: mean(zcr) },
    pitch: { mean: mean(pitch) },
    pitch_instantaneous_confidence: { mean: mean(pitchConfidence) },
    mfcc: { mean: meanOfVectors(mfcc) },
  },
  rhythm: { bpm, onset_rate: essentia.OnsetRate(signal).onsetRate },
  sfx: { temporal_centroid: essentia.TCToTotal(essentia.Envelope(signal).signal).TCToTotal },
  tonal: {
    hpcp: { mean: meanOfVectors(hpcp) },
    key_krumhansl: { key: key.key, scale: key.scale },
  },
};
fs.writeFileSync(output, JSON.stringify(result, null, 1));
