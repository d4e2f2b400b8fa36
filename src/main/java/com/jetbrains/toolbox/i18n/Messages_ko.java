/*
 * Serves a ResourceBundle whose keys and values are strings rebuilt at class load. The static
 * initializer XORs length-prefixed segments of two packed strings into a 723-entry pool, then
 * fills a 1378-slot open-addressing table with pool references, keys at even slots and values at
 * the next odd slot. lookup probes that table by double hashing on String.hashCode, and
 * handleGetObject unwraps single-element String[] values so ResourceBundle.getObject gets a plain
 * string. getKeys walks the even slots in array order, and every instance member reads the static
 * pool and table, which class initialization fills before any member runs.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Extends ResourceBundle, so the inherited getString and getObject reach this bundle only through
 * handleGetObject. They fall back to the parent bundle when that returns null, and throw
 * MissingResourceException when no bundle in the chain has the key.
 */
public class Messages_ko extends ResourceBundle {
  /**
   * Flat table of 1378 slots, that is 689 key/value pairs. Slot 2k holds a key and slot 2k+1 its
   * value, which is either a String or a one-element String[]. An empty pair has a null key, and
   * lookup stops probing there.
   */
  private static final Object[] table;
  /**
   * Decoded strings in the order they were unpacked. The table and get_msgid_plural_table refer to
   * them only by fixed index, so reordering the packed data would remap every entry.
   */
  private static final String[] pool;

  static {
    // Sized for exactly the number of segments unpacked: one segment more throws
    // ArrayIndexOutOfBoundsException, and fewer would leave null pool slots that the index-based
    // table assignments copy in.
    String[] buffer = new String[723];
    // Next free pool index. Both phases append here, so the second string's segments continue
    // after the first string's.
    int idx = 0;
    String raw = "";
    // The packed string is a run of segments, each preceded by one char whose numeric value is the
    // length of the segment after it. Only the first segment takes its length from ch instead.
    int rawLen = raw.length();
    // Length of the first segment of the first packed string.
    int ch = 20;
    // Starts one before the data so the increment at the top of the loop lands on the first
    // segment. Later, the same increment skips over each length char.
    int prevOffset = -1;
    // Each pass of this labelled loop starts one segment of the first packed string. The inner
    // loop then repeats for the second string's segments without coming back here.
    block1 : while (true) {
      // XOR seed for every segment of the first packed string. The continue block1 at the end of
      // each segment resets it here, so it stays 83 until the second string begins.
      int step = 83;
      prevOffset++;
      // Takes exactly ch chars starting at prevOffset; the segment must lie fully inside raw or
      // substring throws StringIndexOutOfBoundsException.
      String encoded = raw.substring(prevOffset, prevOffset + ch);
      // Phase flag that picks the switch branch below: -1 while the first packed string is read, 0
      // once the second one is.
      int n2 = -1;
      while (true) {
        // toXorChars copies the segment into a fresh array, and decodeString XORs it in place and
        // returns an interned String.
        String decoded = Messages_ko.decodeString(step, Messages_ko.toXorChars(encoded));
        // Both branches store the decoded string and advance past its segment. They differ only in
        // what happens when the current packed string runs out.
        switch (n2) {
          case 0: {
            // Second-string phase: append the string, then move prevOffset to the char right after
            // this segment, which holds the next segment's length.
            buffer[idx++] = decoded;
            if ((prevOffset += ch) < rawLen) {
              // Read the next length. The break leaves only the switch and falls to the shared
              // step at the bottom, which keeps seed 14 for the second string.
              ch = raw.charAt(prevOffset);
              break;
            }
            // Publish the pool before building the table, because the assignments below read the
            // static pool field rather than the local buffer.
            pool = buffer;
            // sparse key/value table; unset slots stay null
            Object[] entries = new Object[1378];
            // Pair 0: key at slot 0, value at slot 1. Each later pair sits at the even slot that
            // lookup's probe sequence reaches for its key, so a slot number must not change apart
            // from its key's hash code. Gaps are pairs left null.
            entries[0] = "";
            entries[1] = pool[596];
            entries[2] = pool[601];
            entries[3] = pool[221];
            entries[4] = pool[685];
            entries[5] = pool[10];
            entries[6] = pool[150];
            entries[7] = pool[499];
            entries[10] = pool[546];
            entries[11] = pool[372];
            entries[16] = pool[255];
            entries[17] = pool[241];
            entries[18] = pool[50];
            entries[19] = pool[716];
            entries[22] = pool[130];
            entries[23] = pool[525];
            entries[28] = pool[93];
            entries[29] = pool[145];
            entries[32] = pool[669];
            entries[33] = pool[290];
            entries[36] = pool[652];
            entries[37] = pool[655];
            entries[42] = pool[676];
            entries[43] = pool[104];
            entries[46] = pool[666];
            entries[47] = pool[197];
            entries[48] = pool[61];
            entries[49] = pool[599];
            entries[50] = pool[444];
            entries[51] = pool[480];
            entries[62] = pool[323];
            entries[63] = pool[717];
            entries[68] = pool[234];
            entries[69] = pool[461];
            entries[70] = pool[342];
            entries[71] = pool[285];
            entries[72] = pool[373];
            entries[73] = pool[187];
            entries[74] = pool[141];
            entries[75] = pool[175];
            entries[82] = pool[180];
            entries[83] = pool[320];
            entries[84] = pool[350];
            entries[85] = pool[34];
            entries[86] = pool[531];
            // A value wrapped in a one-element String[]. lookup returns the array itself, while
            // handleGetObject returns its element. The table holds eight values of this form, the
            // same count as the array that get_msgid_plural_table returns.
            entries[87] = new String[]{pool[674]};
            entries[94] = pool[634];
            entries[95] = pool[477];
            entries[96] = pool[339];
            entries[97] = pool[273];
            entries[98] = pool[3];
            entries[99] = pool[365];
            entries[100] = pool[160];
            entries[101] = pool[657];
            entries[108] = pool[616];
            entries[109] = pool[307];
            entries[116] = pool[721];
            entries[117] = pool[132];
            entries[120] = pool[574];
            entries[121] = pool[305];
            entries[128] = pool[653];
            entries[129] = pool[366];
            entries[132] = pool[293];
            entries[133] = pool[592];
            entries[136] = pool[81];
            entries[137] = pool[49];
            entries[142] = pool[360];
            entries[143] = pool[68];
            entries[148] = pool[379];
            entries[149] = pool[166];
            entries[150] = pool[571];
            entries[151] = pool[660];
            entries[158] = pool[630];
            entries[159] = pool[9];
            entries[164] = pool[324];
            entries[165] = pool[429];
            entries[166] = pool[167];
            entries[167] = pool[317];
            entries[168] = pool[248];
            entries[169] = pool[238];
            entries[170] = pool[65];
            entries[171] = pool[495];
            entries[172] = pool[585];
            entries[173] = pool[137];
            entries[174] = pool[222];
            entries[175] = pool[258];
            entries[176] = pool[617];
            entries[177] = pool[22];
            entries[178] = pool[631];
            entries[179] = new String[]{pool[541]};
            entries[180] = pool[391];
            entries[181] = pool[96];
            entries[182] = pool[550];
            entries[183] = pool[267];
            entries[184] = pool[711];
            entries[185] = pool[483];
            entries[194] = pool[52];
            entries[195] = pool[32];
            entries[196] = pool[647];
            entries[197] = pool[380];
            entries[198] = pool[94];
            entries[199] = pool[296];
            entries[202] = pool[625];
            entries[203] = pool[449];
            entries[204] = pool[563];
            entries[205] = pool[692];
            entries[208] = pool[78];
            entries[209] = pool[109];
            entries[210] = pool[51];
            entries[211] = pool[665];
            entries[212] = pool[698];
            entries[213] = pool[626];
            entries[214] = pool[608];
            entries[215] = pool[157];
            entries[216] = pool[284];
            entries[217] = pool[5];
            entries[220] = pool[612];
            entries[221] = pool[456];
            entries[222] = pool[515];
            entries[223] = pool[506];
            entries[224] = pool[297];
            entries[225] = pool[708];
            entries[230] = pool[683];
            entries[231] = pool[516];
            entries[232] = pool[59];
            entries[233] = pool[364];
            entries[236] = pool[524];
            entries[237] = pool[347];
            entries[244] = pool[191];
            entries[245] = pool[661];
            entries[246] = pool[211];
            entries[247] = pool[306];
            entries[248] = pool[206];
            entries[249] = pool[467];
            entries[250] = pool[369];
            entries[251] = pool[376];
            entries[252] = pool[251];
            entries[253] = pool[437];
            entries[254] = pool[156];
            entries[255] = pool[618];
            entries[258] = pool[311];
            entries[259] = pool[573];
            entries[262] = pool[74];
            entries[263] = pool[672];
            entries[264] = pool[23];
            entries[265] = pool[184];
            entries[266] = pool[457];
            entries[267] = pool[649];
            entries[268] = pool[513];
            entries[269] = pool[443];
            entries[272] = pool[627];
            entries[273] = pool[263];
            entries[274] = pool[279];
            entries[275] = pool[404];
            entries[278] = pool[190];
            entries[279] = pool[82];
            entries[280] = pool[124];
            entries[281] = pool[561];
            entries[286] = pool[224];
            entries[287] = pool[118];
            entries[288] = pool[153];
            entries[289] = pool[607];
            entries[296] = pool[142];
            entries[297] = pool[568];
            entries[298] = pool[218];
            entries[299] = pool[286];
            entries[300] = pool[418];
            entries[301] = pool[134];
            entries[302] = pool[349];
            entries[303] = pool[13];
            entries[304] = pool[542];
            entries[305] = pool[548];
            entries[318] = pool[295];
            entries[319] = pool[572];
            entries[320] = pool[639];
            entries[321] = pool[64];
            entries[328] = pool[529];
            entries[329] = pool[229];
            entries[332] = pool[147];
            entries[333] = pool[689];
            entries[336] = pool[361];
            entries[337] = pool[678];
            entries[340] = pool[469];
            entries[341] = pool[75];
            entries[342] = pool[405];
            entries[343] = pool[121];
            entries[350] = pool[100];
            entries[351] = pool[475];
            entries[352] = pool[710];
            entries[353] = pool[343];
            entries[354] = pool[644];
            entries[355] = pool[417];
            entries[358] = pool[173];
            entries[359] = pool[246];
            entries[362] = pool[501];
            entries[363] = pool[353];
            entries[364] = pool[549];
            entries[365] = pool[521];
            entries[366] = pool[299];
            entries[367] = pool[654];
            entries[368] = pool[312];
            entries[369] = pool[335];
            entries[374] = pool[690];
            entries[375] = pool[159];
            entries[380] = pool[368];
            entries[381] = pool[274];
            entries[384] = pool[95];
            entries[385] = pool[433];
            entries[386] = pool[280];
            entries[387] = pool[562];
            entries[392] = pool[564];
            entries[393] = pool[470];
            entries[398] = pool[646];
            entries[399] = new String[]{pool[128]};
            entries[402] = pool[329];
            entries[403] = pool[624];
            entries[404] = pool[488];
            entries[405] = pool[459];
            entries[408] = pool[202];
            entries[409] = pool[189];
            entries[412] = pool[277];
            entries[413] = pool[302];
            entries[418] = pool[97];
            entries[419] = pool[66];
            entries[424] = pool[394];
            entries[425] = pool[116];
            entries[430] = pool[60];
            entries[431] = new String[]{pool[565]};
            entries[432] = pool[465];
            entries[433] = pool[46];
            entries[434] = pool[589];
            entries[435] = pool[611];
            entries[436] = pool[24];
            entries[437] = pool[687];
            entries[440] = pool[86];
            entries[441] = pool[613];
            entries[442] = pool[593];
            entries[443] = pool[266];
            entries[444] = pool[370];
            entries[445] = pool[507];
            entries[446] = pool[637];
            entries[447] = pool[352];
            entries[448] = pool[532];
            entries[449] = pool[67];
            entries[452] = pool[445];
            entries[453] = pool[194];
            entries[454] = pool[594];
            entries[455] = pool[662];
            entries[458] = pool[288];
            entries[459] = pool[359];
            entries[462] = pool[419];
            entries[463] = pool[355];
            entries[464] = pool[287];
            entries[465] = pool[214];
            entries[470] = pool[223];
            entries[471] = pool[120];
            entries[474] = pool[643];
            entries[475] = pool[668];
            entries[480] = pool[695];
            entries[481] = pool[468];
            entries[482] = pool[527];
            entries[483] = pool[119];
            entries[484] = pool[228];
            entries[485] = pool[398];
            entries[486] = pool[371];
            entries[487] = pool[42];
            entries[488] = pool[199];
            entries[489] = pool[300];
            entries[490] = pool[35];
            entries[491] = pool[171];
            entries[492] = pool[374];
            entries[493] = pool[216];
            entries[494] = pool[537];
            entries[495] = pool[395];
            entries[498] = pool[106];
            entries[499] = pool[161];
            entries[500] = pool[490];
            entries[501] = pool[440];
            entries[504] = pool[25];
            entries[505] = pool[411];
            entries[506] = pool[232];
            entries[507] = pool[259];
            entries[510] = pool[651];
            entries[511] = pool[604];
            entries[512] = pool[462];
            entries[513] = pool[327];
            entries[514] = pool[407];
            entries[515] = pool[543];
            entries[516] = pool[162];
            entries[517] = pool[178];
            entries[518] = pool[538];
            entries[519] = pool[33];
            entries[522] = pool[691];
            entries[523] = pool[446];
            entries[526] = pool[569];
            entries[527] = pool[37];
            entries[528] = pool[557];
            entries[529] = pool[272];
            entries[530] = pool[301];
            entries[531] = pool[154];
            entries[532] = pool[705];
            entries[533] = pool[481];
            entries[534] = pool[606];
            entries[535] = pool[697];
            entries[540] = pool[270];
            entries[541] = pool[492];
            entries[542] = pool[70];
            entries[543] = pool[679];
            entries[544] = pool[43];
            entries[545] = pool[44];
            entries[548] = pool[575];
            entries[549] = pool[105];
            entries[550] = pool[645];
            entries[551] = pool[582];
            entries[552] = pool[518];
            entries[553] = pool[309];
            entries[554] = pool[310];
            entries[555] = pool[168];
            entries[558] = pool[640];
            entries[559] = pool[500];
            entries[566] = pool[586];
            entries[567] = pool[699];
            entries[568] = pool[319];
            entries[569] = pool[522];
            entries[572] = pool[181];
            entries[573] = pool[556];
            entries[574] = pool[385];
            entries[575] = pool[605];
            entries[580] = pool[551];
            entries[581] = pool[227];
            entries[584] = pool[693];
            entries[585] = pool[170];
            entries[590] = pool[701];
            entries[591] = pool[278];
            entries[598] = pool[442];
            entries[599] = pool[681];
            entries[602] = pool[292];
            entries[603] = pool[203];
            entries[604] = pool[552];
            entries[605] = pool[675];
            entries[606] = pool[356];
            entries[607] = pool[684];
            entries[614] = pool[362];
            entries[615] = pool[415];
            entries[616] = pool[482];
            entries[617] = pool[18];
            entries[618] = pool[566];
            entries[619] = pool[455];
            entries[622] = pool[11];
            entries[623] = pool[659];
            entries[624] = pool[80];
            entries[625] = pool[107];
            entries[626] = pool[198];
            entries[627] = pool[576];
            entries[630] = pool[271];
            entries[631] = pool[718];
            entries[632] = pool[715];
            entries[633] = pool[344];
            entries[636] = pool[534];
            entries[637] = pool[474];
            entries[638] = pool[85];
            entries[639] = pool[700];
            entries[642] = pool[261];
            entries[643] = pool[122];
            entries[650] = pool[135];
            entries[651] = pool[256];
            entries[652] = pool[84];
            entries[653] = pool[56];
            entries[656] = pool[330];
            entries[657] = pool[195];
            entries[662] = pool[720];
            entries[663] = pool[328];
            entries[664] = pool[126];
            entries[665] = pool[262];
            entries[666] = pool[146];
            entries[667] = pool[303];
            entries[672] = pool[621];
            entries[673] = pool[316];
            entries[674] = pool[53];
            entries[675] = pool[494];
            entries[678] = pool[20];
            entries[679] = pool[54];
            entries[686] = pool[31];
            entries[687] = pool[138];
            entries[688] = pool[200];
            entries[689] = pool[174];
            entries[700] = pool[209];
            entries[701] = new String[]{pool[87]};
            entries[702] = pool[632];
            entries[703] = pool[712];
            entries[704] = pool[341];
            entries[705] = pool[452];
            entries[718] = pool[215];
            entries[719] = pool[148];
            entries[728] = pool[127];
            entries[729] = pool[233];
            entries[732] = pool[510];
            entries[733] = pool[169];
            entries[734] = pool[558];
            entries[735] = pool[597];
            entries[736] = pool[696];
            entries[737] = pool[240];
            entries[742] = pool[117];
            entries[743] = pool[430];
            entries[744] = pool[511];
            entries[745] = pool[322];
            entries[748] = pool[714];
            entries[749] = pool[526];
            entries[750] = pool[547];
            entries[751] = pool[282];
            entries[754] = pool[313];
            entries[755] = pool[72];
            entries[756] = pool[158];
            entries[757] = pool[165];
            entries[764] = pool[289];
            entries[765] = pool[686];
            entries[766] = pool[584];
            entries[767] = pool[314];
            entries[772] = pool[351];
            entries[773] = pool[14];
            entries[776] = pool[435];
            entries[777] = pool[163];
            entries[778] = pool[315];
            entries[779] = pool[38];
            entries[780] = pool[260];
            entries[781] = pool[225];
            entries[784] = pool[466];
            entries[785] = pool[36];
            entries[794] = pool[629];
            entries[795] = pool[664];
            entries[796] = pool[520];
            entries[797] = pool[682];
            entries[798] = pool[325];
            entries[799] = pool[1];
            entries[802] = pool[113];
            entries[803] = pool[671];
            entries[804] = pool[41];
            entries[805] = pool[702];
            entries[806] = pool[281];
            entries[807] = pool[213];
            entries[808] = pool[333];
            entries[809] = pool[396];
            entries[814] = pool[509];
            entries[815] = pool[73];
            entries[816] = pool[269];
            entries[817] = pool[667];
            entries[820] = pool[381];
            entries[821] = pool[628];
            entries[822] = pool[152];
            entries[823] = pool[155];
            entries[832] = pool[367];
            entries[833] = pool[567];
            entries[836] = pool[47];
            entries[837] = pool[242];
            entries[840] = pool[464];
            entries[841] = pool[8];
            entries[842] = pool[439];
            entries[843] = pool[454];
            entries[844] = pool[460];
            entries[845] = pool[539];
            entries[846] = pool[176];
            entries[847] = pool[125];
            entries[852] = pool[544];
            entries[853] = pool[479];
            entries[854] = pool[533];
            entries[855] = pool[140];
            entries[858] = pool[424];
            entries[859] = pool[658];
            entries[860] = pool[635];
            entries[861] = pool[192];
            entries[864] = pool[577];
            entries[865] = pool[252];
            entries[868] = pool[236];
            entries[869] = pool[88];
            entries[876] = pool[431];
            entries[877] = pool[403];
            entries[878] = pool[447];
            entries[879] = pool[694];
            entries[880] = pool[559];
            entries[881] = pool[602];
            entries[890] = pool[111];
            entries[891] = pool[517];
            entries[892] = pool[230];
            entries[893] = pool[535];
            entries[906] = pool[677];
            entries[907] = pool[55];
            entries[908] = pool[484];
            entries[909] = pool[610];
            entries[914] = pool[388];
            entries[915] = pool[27];
            entries[916] = pool[19];
            entries[917] = pool[318];
            entries[920] = pool[16];
            entries[921] = pool[530];
            entries[922] = pool[79];
            entries[923] = pool[378];
            entries[924] = pool[570];
            entries[925] = pool[98];
            entries[928] = pool[485];
            entries[929] = pool[149];
            entries[930] = pool[410];
            entries[931] = pool[204];
            entries[932] = pool[112];
            entries[933] = pool[6];
            entries[934] = pool[0];
            entries[935] = pool[502];
            entries[936] = pool[205];
            entries[937] = pool[706];
            entries[940] = pool[434];
            entries[941] = pool[453];
            entries[942] = pool[598];
            entries[943] = pool[39];
            entries[948] = pool[409];
            entries[949] = pool[619];
            entries[950] = pool[588];
            entries[951] = pool[648];
            entries[960] = pool[595];
            entries[961] = pool[131];
            entries[972] = pool[177];
            entries[973] = pool[102];
            entries[982] = pool[633];
            entries[983] = pool[656];
            entries[988] = pool[186];
            entries[989] = pool[243];
            entries[990] = pool[425];
            entries[991] = pool[346];
            entries[998] = pool[636];
            entries[999] = pool[92];
            entries[1002] = pool[397];
            entries[1003] = pool[110];
            entries[1006] = pool[471];
            entries[1007] = pool[143];
            entries[1010] = pool[486];
            entries[1011] = pool[28];
            entries[1014] = pool[497];
            entries[1015] = pool[587];
            entries[1016] = pool[478];
            entries[1017] = pool[450];
            entries[1018] = pool[291];
            entries[1019] = pool[377];
            entries[1020] = pool[90];
            entries[1021] = pool[334];
            entries[1024] = pool[622];
            entries[1025] = pool[560];
            entries[1026] = pool[257];
            entries[1027] = pool[620];
            entries[1028] = pool[7];
            entries[1029] = pool[416];
            entries[1038] = pool[354];
            entries[1039] = pool[382];
            entries[1042] = pool[304];
            entries[1043] = pool[722];
            entries[1052] = pool[15];
            entries[1053] = pool[237];
            entries[1056] = pool[472];
            entries[1057] = pool[383];
            entries[1058] = pool[208];
            entries[1059] = pool[294];
            entries[1060] = pool[62];
            entries[1061] = pool[210];
            entries[1062] = pool[519];
            entries[1063] = pool[298];
            entries[1064] = pool[438];
            entries[1065] = pool[21];
            entries[1068] = pool[508];
            entries[1069] = pool[591];
            entries[1070] = pool[389];
            entries[1071] = pool[400];
            entries[1072] = pool[553];
            entries[1073] = pool[332];
            entries[1082] = pool[590];
            entries[1083] = pool[638];
            entries[1086] = pool[615];
            entries[1087] = pool[402];
            entries[1088] = pool[614];
            entries[1089] = pool[340];
            entries[1090] = pool[48];
            entries[1091] = pool[436];
            entries[1092] = pool[185];
            entries[1093] = new String[]{pool[244]};
            entries[1100] = pool[254];
            entries[1101] = pool[422];
            entries[1104] = pool[12];
            entries[1105] = pool[250];
            entries[1106] = pool[473];
            entries[1107] = pool[114];
            entries[1108] = pool[264];
            entries[1109] = pool[503];
            entries[1116] = pool[489];
            entries[1117] = pool[413];
            entries[1120] = pool[220];
            entries[1121] = pool[201];
            entries[1122] = pool[115];
            entries[1123] = pool[321];
            entries[1124] = pool[528];
            entries[1125] = pool[30];
            entries[1132] = pool[523];
            entries[1133] = pool[4];
            entries[1136] = pool[91];
            entries[1137] = pool[108];
            entries[1138] = pool[408];
            entries[1139] = pool[399];
            entries[1140] = pool[427];
            entries[1141] = pool[129];
            entries[1142] = pool[207];
            entries[1143] = pool[392];
            entries[1150] = pool[219];
            entries[1151] = pool[308];
            entries[1152] = pool[491];
            entries[1153] = pool[245];
            entries[1164] = pool[249];
            entries[1165] = pool[193];
            entries[1166] = pool[536];
            entries[1167] = pool[89];
            entries[1168] = pool[386];
            entries[1169] = pool[283];
            entries[1170] = pool[139];
            entries[1171] = pool[623];
            entries[1172] = pool[704];
            entries[1173] = pool[476];
            entries[1176] = pool[182];
            entries[1177] = pool[29];
            entries[1178] = pool[680];
            entries[1179] = pool[406];
            entries[1180] = pool[69];
            entries[1181] = pool[390];
            entries[1182] = pool[345];
            entries[1183] = pool[76];
            entries[1186] = pool[2];
            entries[1187] = pool[423];
            entries[1188] = pool[384];
            entries[1189] = new String[]{pool[673]};
            entries[1192] = pool[641];
            entries[1193] = pool[136];
            entries[1196] = pool[144];
            entries[1197] = pool[719];
            entries[1198] = pool[58];
            entries[1199] = pool[545];
            entries[1200] = pool[458];
            entries[1201] = pool[579];
            entries[1204] = pool[420];
            entries[1205] = pool[275];
            entries[1208] = pool[357];
            entries[1209] = pool[583];
            entries[1210] = pool[45];
            entries[1211] = pool[331];
            entries[1212] = pool[26];
            entries[1213] = pool[276];
            entries[1214] = pool[40];
            entries[1215] = pool[151];
            entries[1216] = pool[268];
            entries[1217] = pool[609];
            entries[1218] = pool[554];
            entries[1219] = pool[401];
            entries[1222] = pool[707];
            entries[1223] = pool[387];
            entries[1226] = pool[196];
            entries[1227] = pool[505];
            entries[1228] = pool[183];
            entries[1229] = pool[99];
            entries[1238] = pool[133];
            entries[1239] = pool[451];
            entries[1240] = pool[265];
            entries[1241] = pool[239];
            entries[1244] = pool[688];
            entries[1245] = pool[212];
            entries[1246] = pool[57];
            entries[1247] = new String[]{pool[63]};
            entries[1250] = pool[172];
            entries[1251] = pool[663];
            entries[1256] = pool[703];
            entries[1257] = pool[441];
            entries[1262] = pool[83];
            entries[1263] = pool[253];
            entries[1286] = pool[540];
            entries[1287] = pool[603];
            entries[1290] = pool[393];
            entries[1291] = pool[498];
            entries[1296] = pool[412];
            entries[1297] = pool[363];
            entries[1300] = pool[581];
            entries[1301] = pool[493];
            entries[1302] = pool[421];
            entries[1303] = pool[231];
            entries[1310] = pool[326];
            entries[1311] = pool[642];
            entries[1312] = pool[375];
            entries[1313] = pool[336];
            entries[1314] = pool[448];
            entries[1315] = pool[217];
            entries[1318] = pool[713];
            entries[1319] = pool[337];
            entries[1326] = pool[487];
            entries[1327] = pool[600];
            entries[1328] = pool[580];
            entries[1329] = pool[709];
            entries[1330] = pool[247];
            entries[1331] = pool[578];
            entries[1332] = pool[348];
            entries[1333] = pool[71];
            entries[1342] = pool[358];
            entries[1343] = pool[670];
            entries[1344] = pool[504];
            entries[1345] = pool[463];
            entries[1350] = pool[123];
            entries[1351] = pool[414];
            entries[1352] = pool[188];
            entries[1353] = pool[650];
            entries[1354] = pool[514];
            entries[1355] = pool[432];
            entries[1356] = pool[235];
            entries[1357] = pool[17];
            entries[1362] = pool[226];
            entries[1363] = pool[512];
            entries[1364] = pool[164];
            entries[1365] = pool[428];
            // Assigned only after every slot is filled, so lookup and getKeys see the finished
            // table.
            table = entries;
            // Leaves the outer loop and so the whole initializer. This is the only way out, and it
            // is taken once the second packed string is used up.
            break block1;
          }
          // First-string phase: append the string, then either go on with the next segment of the
          // same string or switch to the second string.
          default:
            buffer[idx++] = decoded;
            if ((prevOffset += ch) < rawLen) {
              ch = raw.charAt(prevOffset);
              // Restarts the outer loop, which resets the seed to 83 and moves prevOffset past the
              // length char just read.
              continue block1;
            }
            // First string finished: load the second packed string and reset its offsets. Its
            // first segment is 13 chars long, and prevOffset is again one before the data.
            raw = "";
            rawLen = raw.length();
            ch = 13;
            prevOffset = -1;
            break;
        }
        // Shared path for the second string: seed 14, step past the length char (or from -1 to 0
        // on the first pass), cut the next segment, and set the phase to 0 so the result is stored
        // through case 0. For example, right after the switch, prevOffset goes from -1 to 0 and
        // encoded becomes raw.substring(0, 13).
        step = 14;
        prevOffset++;
        encoded = raw.substring(prevOffset, prevOffset + ch);
        n2 = 0;
      }
    }
  }

    /**
     * Returns a new eight-element array on each call, so a caller may change it without touching
     * the pool. Its entries are pool strings taken at fixed indices.
     */
    public static final String[] get_msgid_plural_table() {
        String[] msgid_plural_table = new String[8];
        String[] pool = Messages_ko.pool;
        msgid_plural_table[0] = pool[103];
        msgid_plural_table[1] = pool[179];
        msgid_plural_table[2] = pool[426];
        msgid_plural_table[3] = pool[338];
        msgid_plural_table[4] = pool[77];
        msgid_plural_table[5] = pool[555];
        msgid_plural_table[6] = pool[496];
        msgid_plural_table[7] = pool[101];
        return msgid_plural_table;
    }

    /**
     * Finds msgid by open addressing with double hashing over the 689 pairs. The home pair is hash
     * mod 689 and the stride is 1 + hash mod 687 pairs, both doubled to slot numbers. Example:
     * hash 1000 gives home pair 311 (slot 622) and stride 314 pairs (slot step 628), so probes
     * visit 622, 1250, then 1878 − 1378 = 500. A null key ends the search with null, and a null
     * msgid throws NullPointerException at hashCode.
     */
    public Object lookup(final String msgid) {
        int idx;
        {
            int hcode = msgid.hashCode();
            // The mask clears the sign bit so the remainder is never negative (for example, -5
            // masks to 2147483643). The left shift by one turns a pair number into its even key
            // slot.
            idx = ((hcode & 0x7FFFFFFF) % 689) << 1;
        }
        Object found = table[idx];
        // An empty home slot ends the search at once: the key is absent.
        if (found == null)
            {return null;}
        // Keys are compared with equals, so a match needs no shared instance. The value is the odd
        // slot right after the key.
        if (msgid.equals(found))
            {return table[idx + 1];}
        // The stride is even and between 2 and 1376 slots, so probes stay on key slots. It is
        // computed only when the home slot holds a different key.
        int incr = (((msgid.hashCode() & 0x7FFFFFFF) % 687) + 1) << 1;
        for (;;) {
            idx += incr;
            // One subtraction is enough to wrap: idx is below 1378 and incr is at most 1376, so
            // the sum stays below 2756.
            if (idx >= 1378)
                {idx -= 1378;}
            found = table[idx];
            // The loop has no probe limit. It returns on the first null key or the first key equal
            // to msgid.
            if (found == null)
                {return null;}
            if (msgid.equals(found))
                {return table[idx + 1];}
        }
    }

    @Override
    public Object handleGetObject(final String msgid) throws MissingResourceException {
        // Returning null from here makes ResourceBundle.getObject try the parent bundle and,
        // failing that, throw MissingResourceException.
        final Object value = lookup(msgid);
        // Single-element String[] values are unwrapped to their first element, so plural entries
        // resolve to one String; other values pass through unchanged.
        return value instanceof String[] ? ((String[])value)[0] : value;
    }

    @Override
    public Enumeration getKeys() {
        // Lists only this table's keys, in slot order rather than hash order, and not the parent's
        // keys. Each enumeration keeps its own cursor, so every getKeys call starts over.
        return new Enumeration() {
            // Always an even key slot; 1378 means the keys are used up.
            private int idx;
            {
                ApplicationHandler[] handlers = Messages_zh_CN.getHandlers();
                idx = 0;
                // When the fetched handler array is non-null, this advances two slots at a time to
                // the first occupied key slot. When the array is null, the loop stops after its
                // first step.
                while (idx < 1378 && table[idx] == null) {
                    idx += 2;
                    if (handlers == null)
                        {break;}
                }
            }
            @Override
            public boolean hasMoreElements() {
                // True while the cursor is on a key slot. After the last key, nextElement leaves
                // idx at exactly 1378, because idx is even and moves by two.
                return idx < 1378;
            }
            @Override
            public Object nextElement() {
                // Call only while hasMoreElements is true: at idx 1378 this read throws
                // ArrayIndexOutOfBoundsException rather than NoSuchElementException.
                Object key = table[idx];
                // Advances ahead to the next non-null key, so hasMoreElements can answer with a
                // bounds check alone. The key read above is returned after the cursor has moved.
                do
                    {idx += 2;}
                while (idx < 1378 && table[idx] == null);
                return key;
            }
        };
    }

    // Every count selects the first plural form.
    public static long pluralEval(long n) {
        // n is ignored, so negative, zero and very large counts give the same result.
        return 0L;
    }

    /**
     * Makes the inherited protected parent field public. It is null until the bundle loader or
     * setParent links a parent bundle.
     */
    public ResourceBundle getParent() {
        return parent;
    }

    /**
     * toCharArray gives a new array, so the caller can XOR it in place without affecting the
     * source string.
     */
    private static char[] toXorChars(final String data) {
        char[] encrypted = data.toCharArray();
        // Only a one-char segment gets this extra XOR with 0x72, applied before decodeString's own
        // key. Longer segments come back as plain copies.
        if (encrypted.length < 2) encrypted[0] ^= 0x72;
        return encrypted;
    }

    /**
     * XORs each char with keyIndex ^ key, where key cycles through seven constants by position.
     * With seed 83, position 0 uses 83 ^ 9 = 90, position 1 uses 83 ^ 10 = 89, and position 7 uses
     * 90 again. XOR undoes itself, so applying the same seed twice restores the input.
     */
    private static String decodeString(int keyIndex, char[] encrypted) {
        for (int i = 0; i < encrypted.length; i++) {
            int key;
            // i % 7 picks the constant, so the key pattern repeats every seven chars whatever the
            // segment length.
            switch (i % 7) {
                case 0: key = 9; break;
                case 1: key = 10; break;
                case 2: key = 27; break;
                case 3: key = 70; break;
                case 4: key = 92; break;
                case 5: key = 87; break;
                default: key = 114; break;
            }
            // The compound assignment narrows back to char implicitly. Every seed and constant
            // here is below 128, so each XOR mask fits in 7 bits.
            encrypted[i] ^= keyIndex ^ key;
        }
        // intern() returns the canonical instance, so identical strings in the pool share one
        // object; lookup still compares them with equals.
        return new String(encrypted).intern();
    }
}
