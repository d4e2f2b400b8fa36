/*
 * Serves translated messages for one locale as a ResourceBundle, keyed by message id. When the
 * class initializes, the static block unpacks character pools into encodedStrings, unmasking each
 * chunk with decodeString and toXorChars. It then places key/value pairs into table at slots
 * chosen by hashing. Lookups probe table with the same hash scheme, handleGetObject hands the
 * result to ResourceBundle, and getKeys walks the even key slots. Entries with plural forms hold a
 * two-element String[], and pluralEval chooses which index a count should use. Both static arrays
 * are filled once during class initialization and only read afterwards.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Only handleGetObject and getKeys are called by ResourceBundle itself; the other public members
 * are extra entry points. All instances share the static table.
 */
public class Messages_de extends ResourceBundle {

  /**
   * A static array to hold the mappings for all the string values.
   */
  private static final Object[] table;

  /**
   * Holds every unpacked string by chunk order, so table assignments and get_msgid_plural_table
   * can refer to a string by its pool index.
   */
  private static final String[] encodedStrings;

  static {
    // Next free slot in strings; it runs across both pools, so the second pool's chunks continue
    // after the first pool's.
    int j = 0;
    // The two pools together must yield exactly 731 chunks; any more would overflow this array,
    // and any fewer would leave null entries that the table assignments below would copy in.
    String[] strings = new String[731];
    {
      // Unpacks the string pool: each chunk is followed by the length of the next one.
      String s = "";
      // k is the pool length; a chunk is read only while its start offset stays below it.
      int k = "".length();
      // Length of the first chunk in the current pool; every later length is read from the
      // character just before its chunk.
      char i = '\u0015';
      // Starts one before the pool so the increment before each read lands on offset 0; after that
      // the same increment steps over the length character.
      int l = -1;
      // Each pass of outer begins a chunk of the first pool, which is unmasked with key 61.
      outer:
      while (true) {
        int key = 61;
        // Moves past the length character, or from -1 to 0 for the first chunk. For example, after
        // a 21-character chunk at offsets 0..20, l becomes 21 and holds the next length, and this
        // step makes the next chunk start at 22.
        l++;
        String s3 = s.substring(l, l + i);
        // -1 marks the first pool and takes the default branch; the second pool sets it to 0.
        int i1 = -1;
        while (true) {
          // toXorChars runs first, so a one-character chunk gets its extra mask before the
          // positional masking in decodeString.
          String decoded = decodeString(key, toXorChars(s3));
          switch (i1) {
            case 0:
              strings[j++] = decoded;
              // Moves l onto the length character that follows the chunk just stored, if the pool
              // has one.
              if ((l += i) < k) {
                i = s.charAt(l);
                // Leaves only the switch, so the code below reads the next second-pool chunk with
                // key 34.
                break;
              }
              // Last chunk of the second pool: unpacking is complete.
              break outer;
            default:
              strings[j++] = decoded;
              if ((l += i) < k) {
                i = s.charAt(l);
                // More first-pool chunks remain, so restart outer, which resets the key to 61.
                continue outer;
              }
              // First pool exhausted: reset the cursor state for the second pool, which uses the
              // same layout, a first length of 21 and l starting at -1.
              s = "";
              k = "".length();
              i = '\u0015';
              l = -1;
              break;
          }
          // Second-pool chunks use key 34 rather than 61, so a chunk only unpacks correctly when
          // it is read from the pool it was packed in.
          key = 34;
          l++;
          s3 = s.substring(l, l + i);
          // From here on every chunk takes case 0, so the loop stays on the second pool until it
          // runs out.
          i1 = 0;
        }
      }
    }
    // Publishes the pool before the table is built; get_msgid_plural_table reads it after class
    // initialization.
    encodedStrings = strings;

    // 1378 slots form 689 pairs: each even index holds a message id and the odd index after it
    // holds that id's translation. lookup hashes into this exact layout, so the size and the 689
    // and 687 moduli must change together.
    Object[] objects = new Object[1378];
    // The empty id hashes to 0, and (0 % 689) << 1 is 0, so its pair sits at slots 0 and 1 with no
    // probing.
    objects[0] = "";
    objects[1] = strings[104];
    objects[2] = strings[501];
    objects[3] = strings[706];
    objects[4] = strings[207];
    objects[5] = strings[576];
    objects[6] = strings[524];
    objects[7] = strings[428];
    // Skipped indices stay null; lookup needs these empty key slots to stop probing on a miss, and
    // getKeys skips them.
    objects[10] = strings[311];
    objects[11] = strings[560];
    objects[16] = strings[424];
    objects[17] = strings[231];
    objects[18] = strings[128];
    objects[19] = strings[416];
    objects[22] = strings[263];
    objects[23] = strings[17];
    objects[28] = strings[372];
    objects[29] = strings[728];
    objects[32] = strings[602];
    objects[33] = strings[103];
    objects[36] = strings[136];
    objects[37] = strings[666];
    objects[42] = strings[126];
    objects[43] = strings[383];
    objects[46] = strings[712];
    objects[47] = strings[477];
    objects[48] = strings[42];
    objects[49] = strings[264];
    objects[50] = strings[695];
    objects[51] = strings[402];
    objects[62] = strings[595];
    objects[63] = strings[548];
    objects[68] = strings[588];
    objects[69] = strings[512];
    objects[70] = strings[640];
    objects[71] = strings[607];
    objects[72] = strings[163];
    objects[73] = strings[49];
    objects[74] = strings[398];
    objects[75] = strings[203];
    objects[82] = strings[420];
    objects[83] = strings[177];
    objects[84] = strings[109];
    objects[85] = strings[456];
    objects[86] = strings[213];
    // A String[] value carries the plural forms of one entry; pluralEval gives the index, where 0
    // is for a count of 1 and 1 is for any other count.
    objects[87] = new String[] {strings[585], strings[544]};
    objects[94] = strings[627];
    objects[95] = strings[638];
    objects[96] = strings[153];
    objects[97] = strings[205];
    objects[98] = strings[256];
    objects[99] = strings[302];
    objects[100] = strings[678];
    objects[101] = strings[641];
    objects[108] = strings[682];
    objects[109] = strings[304];
    objects[116] = strings[633];
    objects[117] = strings[138];
    objects[120] = strings[488];
    objects[121] = strings[249];
    objects[128] = strings[363];
    objects[129] = strings[2];
    objects[132] = strings[604];
    objects[133] = strings[160];
    objects[136] = strings[721];
    objects[137] = strings[599];
    objects[142] = strings[130];
    objects[143] = strings[221];
    objects[148] = strings[578];
    objects[149] = strings[129];
    objects[150] = strings[575];
    objects[151] = strings[547];
    objects[158] = strings[247];
    objects[159] = strings[299];
    objects[164] = strings[646];
    objects[165] = strings[184];
    objects[166] = strings[214];
    objects[167] = strings[713];
    objects[168] = strings[525];
    objects[169] = strings[472];
    objects[170] = strings[295];
    objects[171] = strings[291];
    objects[172] = strings[96];
    objects[173] = strings[704];
    objects[174] = strings[319];
    objects[175] = strings[582];
    objects[176] = strings[227];
    objects[177] = strings[360];
    objects[178] = strings[534];
    objects[179] = new String[] {strings[432], strings[34]};
    objects[180] = strings[528];
    objects[181] = strings[441];
    objects[182] = strings[723];
    objects[183] = strings[474];
    objects[184] = strings[485];
    objects[185] = strings[35];
    objects[194] = strings[385];
    objects[195] = strings[275];
    objects[196] = strings[233];
    objects[197] = strings[260];
    objects[198] = strings[531];
    objects[199] = strings[238];
    objects[202] = strings[190];
    objects[203] = strings[421];
    objects[204] = strings[172];
    objects[205] = strings[711];
    objects[208] = strings[637];
    objects[209] = strings[656];
    objects[210] = strings[462];
    objects[211] = strings[463];
    objects[212] = strings[451];
    objects[213] = strings[634];
    objects[214] = strings[661];
    objects[215] = strings[603];
    objects[216] = strings[702];
    objects[217] = strings[107];
    objects[220] = strings[182];
    objects[221] = strings[151];
    objects[222] = strings[245];
    objects[223] = strings[406];
    objects[224] = strings[676];
    objects[225] = strings[117];
    objects[230] = strings[36];
    objects[231] = strings[503];
    objects[232] = strings[464];
    objects[233] = strings[115];
    objects[236] = strings[208];
    objects[237] = strings[48];
    objects[244] = strings[259];
    objects[245] = strings[51];
    objects[246] = strings[555];
    objects[247] = strings[518];
    objects[248] = strings[730];
    objects[249] = strings[97];
    objects[250] = strings[287];
    objects[251] = strings[240];
    objects[252] = strings[662];
    objects[253] = strings[489];
    objects[254] = strings[429];
    objects[255] = strings[717];
    objects[258] = strings[346];
    objects[259] = strings[306];
    objects[262] = strings[179];
    objects[263] = strings[436];
    objects[264] = strings[520];
    objects[265] = strings[494];
    objects[266] = strings[176];
    objects[267] = strings[521];
    objects[268] = strings[435];
    objects[269] = strings[139];
    objects[272] = strings[43];
    objects[273] = strings[440];
    objects[274] = strings[146];
    objects[275] = strings[281];
    objects[278] = strings[469];
    objects[279] = strings[15];
    objects[280] = strings[110];
    objects[281] = strings[181];
    objects[286] = strings[449];
    objects[287] = strings[244];
    objects[288] = strings[147];
    objects[289] = strings[339];
    objects[296] = strings[691];
    objects[297] = strings[272];
    objects[298] = strings[729];
    objects[299] = strings[27];
    objects[300] = strings[357];
    objects[301] = strings[326];
    objects[302] = strings[696];
    objects[303] = strings[200];
    objects[304] = strings[116];
    objects[305] = strings[605];
    objects[318] = strings[639];
    objects[319] = strings[460];
    objects[320] = strings[80];
    objects[321] = strings[261];
    objects[328] = strings[425];
    objects[329] = strings[19];
    objects[332] = strings[694];
    objects[333] = strings[573];
    objects[336] = strings[647];
    objects[337] = strings[278];
    objects[340] = strings[331];
    objects[341] = strings[111];
    objects[342] = strings[33];
    objects[343] = strings[437];
    objects[350] = strings[226];
    objects[351] = strings[94];
    objects[352] = strings[29];
    objects[353] = strings[566];
    objects[354] = strings[215];
    objects[355] = strings[209];
    objects[358] = strings[191];
    objects[359] = strings[290];
    objects[362] = strings[271];
    objects[363] = strings[715];
    objects[364] = strings[559];
    objects[365] = strings[185];
    objects[366] = strings[667];
    objects[367] = strings[186];
    objects[368] = strings[228];
    objects[369] = strings[358];
    objects[374] = strings[426];
    objects[375] = strings[21];
    objects[380] = strings[250];
    objects[381] = strings[648];
    objects[384] = strings[515];
    objects[385] = strings[454];
    objects[386] = strings[118];
    objects[387] = strings[52];
    objects[392] = strings[514];
    objects[393] = strings[413];
    objects[398] = strings[235];
    objects[399] = new String[] {strings[473], strings[168]};
    objects[402] = strings[434];
    objects[403] = strings[88];
    objects[404] = strings[361];
    objects[405] = strings[37];
    objects[408] = strings[196];
    objects[409] = strings[192];
    objects[412] = strings[44];
    objects[413] = strings[246];
    objects[418] = strings[84];
    objects[419] = strings[619];
    objects[424] = strings[81];
    objects[425] = strings[285];
    objects[430] = strings[371];
    objects[431] = new String[] {strings[315], strings[388]};
    objects[432] = strings[591];
    objects[433] = strings[296];
    objects[434] = strings[378];
    objects[435] = strings[125];
    objects[436] = strings[537];
    objects[437] = strings[583];
    objects[440] = strings[626];
    objects[441] = strings[349];
    objects[442] = strings[396];
    objects[443] = strings[276];
    objects[444] = strings[219];
    objects[445] = strings[558];
    objects[446] = strings[149];
    objects[447] = strings[690];
    objects[448] = strings[496];
    objects[449] = strings[389];
    objects[452] = strings[703];
    objects[453] = strings[506];
    objects[454] = strings[248];
    objects[455] = strings[684];
    objects[458] = strings[26];
    objects[459] = strings[586];
    objects[462] = strings[322];
    objects[463] = strings[25];
    objects[464] = strings[545];
    objects[465] = strings[180];
    objects[470] = strings[188];
    objects[471] = strings[38];
    objects[474] = strings[554];
    objects[475] = strings[292];
    objects[480] = strings[218];
    objects[481] = strings[642];
    objects[482] = strings[415];
    objects[483] = strings[58];
    objects[484] = strings[61];
    objects[485] = strings[417];
    objects[486] = strings[563];
    objects[487] = strings[610];
    objects[488] = strings[687];
    objects[489] = strings[251];
    objects[490] = strings[461];
    objects[491] = strings[350];
    objects[492] = strings[255];
    objects[493] = strings[300];
    objects[494] = strings[572];
    objects[495] = strings[8];
    objects[498] = strings[336];
    objects[499] = strings[134];
    objects[500] = strings[660];
    objects[501] = strings[169];
    objects[504] = strings[329];
    objects[505] = strings[724];
    objects[506] = strings[719];
    objects[507] = strings[613];
    objects[510] = strings[395];
    objects[511] = strings[725];
    objects[512] = strings[379];
    objects[513] = strings[487];
    objects[514] = strings[683];
    objects[515] = strings[268];
    objects[516] = strings[630];
    objects[517] = strings[283];
    objects[518] = strings[373];
    objects[519] = strings[710];
    objects[522] = strings[450];
    objects[523] = strings[564];
    objects[526] = strings[71];
    objects[527] = strings[282];
    objects[528] = strings[170];
    objects[529] = strings[635];
    objects[530] = strings[154];
    objects[531] = strings[216];
    objects[532] = strings[158];
    objects[533] = strings[286];
    objects[534] = strings[55];
    objects[535] = strings[171];
    objects[540] = strings[98];
    objects[541] = strings[529];
    objects[542] = strings[519];
    objects[543] = strings[354];
    objects[544] = strings[223];
    objects[545] = strings[307];
    objects[548] = strings[532];
    objects[549] = strings[313];
    objects[550] = strings[166];
    objects[551] = strings[418];
    objects[552] = strings[391];
    objects[553] = strings[327];
    objects[554] = strings[611];
    objects[555] = strings[556];
    objects[558] = strings[620];
    objects[559] = strings[709];
    objects[566] = strings[229];
    objects[567] = strings[56];
    objects[568] = strings[114];
    objects[569] = strings[539];
    objects[572] = strings[132];
    objects[573] = strings[649];
    objects[574] = strings[505];
    objects[575] = strings[394];
    objects[580] = strings[72];
    objects[581] = strings[705];
    objects[584] = strings[92];
    objects[585] = strings[343];
    objects[590] = strings[165];
    objects[591] = strings[502];
    objects[598] = strings[100];
    objects[599] = strings[498];
    objects[602] = strings[698];
    objects[603] = strings[445];
    objects[604] = strings[144];
    objects[605] = strings[384];
    objects[606] = strings[148];
    objects[607] = strings[679];
    objects[614] = strings[122];
    objects[615] = strings[720];
    objects[616] = strings[470];
    objects[617] = strings[526];
    objects[618] = strings[507];
    objects[619] = strings[230];
    objects[622] = strings[288];
    objects[623] = strings[73];
    objects[624] = strings[680];
    objects[625] = strings[328];
    objects[626] = strings[380];
    objects[627] = strings[422];
    objects[630] = strings[70];
    objects[631] = strings[348];
    objects[632] = strings[475];
    objects[633] = strings[430];
    objects[636] = strings[490];
    objects[637] = strings[167];
    objects[638] = strings[374];
    objects[639] = strings[140];
    objects[642] = strings[467];
    objects[643] = strings[701];
    objects[650] = strings[497];
    objects[651] = strings[353];
    objects[652] = strings[608];
    objects[653] = strings[541];
    objects[656] = strings[224];
    objects[657] = strings[87];
    objects[662] = strings[663];
    objects[663] = strings[569];
    objects[664] = strings[685];
    objects[665] = strings[308];
    objects[666] = strings[95];
    objects[667] = strings[581];
    objects[672] = strings[479];
    objects[673] = strings[201];
    objects[674] = strings[651];
    objects[675] = strings[366];
    objects[678] = strings[340];
    objects[679] = strings[675];
    objects[686] = strings[303];
    objects[687] = strings[707];
    objects[688] = strings[60];
    objects[689] = strings[587];
    objects[700] = strings[362];
    objects[701] = new String[] {strings[314], strings[727]};
    objects[702] = strings[589];
    objects[703] = strings[76];
    objects[704] = strings[337];
    objects[705] = strings[279];
    objects[718] = strings[66];
    objects[719] = strings[481];
    objects[728] = strings[280];
    objects[729] = strings[628];
    objects[732] = strings[614];
    objects[733] = strings[39];
    objects[734] = strings[106];
    objects[735] = strings[277];
    objects[736] = strings[443];
    objects[737] = strings[77];
    objects[742] = strings[289];
    objects[743] = strings[681];
    objects[744] = strings[716];
    objects[745] = strings[672];
    objects[748] = strings[30];
    objects[749] = strings[465];
    objects[750] = strings[16];
    objects[751] = strings[670];
    objects[754] = strings[442];
    objects[755] = strings[112];
    objects[756] = strings[142];
    objects[757] = strings[293];
    objects[764] = strings[183];
    objects[765] = strings[197];
    objects[766] = strings[530];
    objects[767] = strings[161];
    objects[772] = strings[364];
    objects[773] = strings[453];
    objects[776] = strings[265];
    objects[777] = strings[686];
    objects[778] = strings[108];
    objects[779] = strings[334];
    objects[780] = strings[40];
    objects[781] = strings[220];
    objects[784] = strings[31];
    objects[785] = strings[137];
    objects[794] = strings[590];
    objects[795] = strings[312];
    objects[796] = strings[174];
    objects[797] = strings[113];
    objects[798] = strings[377];
    objects[799] = strings[298];
    objects[802] = strings[546];
    objects[803] = strings[423];
    objects[804] = strings[538];
    objects[805] = strings[692];
    objects[806] = strings[718];
    objects[807] = strings[133];
    objects[808] = strings[433];
    objects[809] = strings[333];
    objects[814] = strings[54];
    objects[815] = strings[693];
    objects[816] = strings[577];
    objects[817] = strings[387];
    objects[820] = strings[65];
    objects[821] = strings[483];
    objects[822] = strings[549];
    objects[823] = strings[616];
    objects[832] = strings[341];
    objects[833] = strings[644];
    objects[836] = strings[20];
    objects[837] = strings[3];
    objects[840] = strings[330];
    objects[841] = strings[659];
    objects[842] = strings[399];
    objects[843] = strings[598];
    objects[844] = strings[504];
    objects[845] = strings[596];
    objects[846] = strings[495];
    objects[847] = strings[376];
    objects[852] = strings[653];
    objects[853] = strings[618];
    objects[854] = strings[28];
    objects[855] = strings[9];
    objects[858] = strings[204];
    objects[859] = strings[164];
    objects[860] = strings[252];
    objects[861] = strings[455];
    objects[864] = strings[444];
    objects[865] = strings[606];
    objects[868] = strings[46];
    objects[869] = strings[565];
    objects[876] = strings[688];
    objects[877] = strings[574];
    objects[878] = strings[85];
    objects[879] = strings[517];
    objects[880] = strings[269];
    objects[881] = strings[119];
    objects[890] = strings[131];
    objects[891] = strings[508];
    objects[892] = strings[236];
    objects[893] = strings[459];
    objects[906] = strings[552];
    objects[907] = strings[466];
    objects[908] = strings[516];
    objects[909] = strings[217];
    objects[914] = strings[561];
    objects[915] = strings[478];
    objects[916] = strings[668];
    objects[917] = strings[414];
    objects[920] = strings[408];
    objects[921] = strings[53];
    objects[922] = strings[671];
    objects[923] = strings[99];
    objects[924] = strings[241];
    objects[925] = strings[438];
    objects[928] = strings[452];
    objects[929] = strings[206];
    objects[930] = strings[482];
    objects[931] = strings[365];
    objects[932] = strings[14];
    objects[933] = strings[355];
    objects[934] = strings[407];
    objects[935] = strings[32];
    objects[936] = strings[267];
    objects[937] = strings[471];
    objects[940] = strings[673];
    objects[941] = strings[540];
    objects[942] = strings[0];
    objects[943] = strings[23];
    objects[948] = strings[400];
    objects[949] = strings[225];
    objects[950] = strings[143];
    objects[951] = strings[579];
    objects[960] = strings[67];
    objects[961] = strings[6];
    objects[972] = strings[533];
    objects[973] = strings[664];
    objects[982] = strings[75];
    objects[983] = strings[222];
    objects[988] = strings[102];
    objects[989] = strings[486];
    objects[990] = strings[409];
    objects[991] = strings[273];
    objects[998] = strings[570];
    objects[999] = strings[347];
    objects[1002] = strings[351];
    objects[1003] = strings[175];
    objects[1006] = strings[568];
    objects[1007] = strings[674];
    objects[1010] = strings[284];
    objects[1011] = strings[178];
    objects[1014] = strings[612];
    objects[1015] = strings[317];
    objects[1016] = strings[480];
    objects[1017] = strings[510];
    objects[1018] = strings[567];
    objects[1019] = strings[266];
    objects[1020] = strings[636];
    objects[1021] = strings[654];
    objects[1024] = strings[419];
    objects[1025] = strings[127];
    objects[1026] = strings[24];
    objects[1027] = strings[652];
    objects[1028] = strings[18];
    objects[1029] = strings[410];
    objects[1038] = strings[557];
    objects[1039] = strings[145];
    objects[1042] = strings[258];
    objects[1043] = strings[193];
    objects[1052] = strings[700];
    objects[1053] = strings[629];
    objects[1056] = strings[509];
    objects[1057] = strings[212];
    objects[1058] = strings[338];
    objects[1059] = strings[457];
    objects[1060] = strings[431];
    objects[1061] = strings[274];
    objects[1062] = strings[45];
    objects[1063] = strings[513];
    objects[1064] = strings[13];
    objects[1065] = strings[655];
    objects[1068] = strings[332];
    objects[1069] = strings[194];
    objects[1070] = strings[344];
    objects[1071] = strings[621];
    objects[1072] = strings[50];
    objects[1073] = strings[594];
    objects[1082] = strings[468];
    objects[1083] = strings[242];
    objects[1086] = strings[624];
    objects[1087] = strings[523];
    objects[1088] = strings[22];
    objects[1089] = strings[511];
    objects[1090] = strings[156];
    objects[1091] = strings[74];
    objects[1092] = strings[562];
    objects[1093] = new String[] {strings[708], strings[625]};
    objects[1100] = strings[615];
    objects[1101] = strings[41];
    objects[1104] = strings[665];
    objects[1105] = strings[309];
    objects[1106] = strings[439];
    objects[1107] = strings[320];
    objects[1108] = strings[367];
    objects[1109] = strings[243];
    objects[1116] = strings[645];
    objects[1117] = strings[63];
    objects[1120] = strings[393];
    objects[1121] = strings[68];
    objects[1122] = strings[301];
    objects[1123] = strings[597];
    objects[1124] = strings[89];
    objects[1125] = strings[198];
    objects[1132] = strings[316];
    objects[1133] = strings[714];
    objects[1136] = strings[210];
    objects[1137] = strings[446];
    objects[1138] = strings[187];
    objects[1139] = strings[59];
    objects[1140] = strings[321];
    objects[1141] = strings[135];
    objects[1142] = strings[499];
    objects[1143] = strings[62];
    objects[1150] = strings[448];
    objects[1151] = strings[69];
    objects[1152] = strings[105];
    objects[1153] = strings[669];
    objects[1164] = strings[631];
    objects[1165] = strings[324];
    objects[1166] = strings[297];
    objects[1167] = strings[492];
    objects[1168] = strings[91];
    objects[1169] = strings[64];
    objects[1170] = strings[476];
    objects[1171] = strings[5];
    objects[1172] = strings[403];
    objects[1173] = strings[352];
    objects[1176] = strings[550];
    objects[1177] = strings[535];
    objects[1178] = strings[155];
    objects[1179] = strings[601];
    objects[1180] = strings[4];
    objects[1181] = strings[697];
    objects[1182] = strings[571];
    objects[1183] = strings[173];
    objects[1186] = strings[484];
    objects[1187] = strings[553];
    objects[1188] = strings[211];
    objects[1189] = new String[] {strings[405], strings[120]};
    objects[1192] = strings[10];
    objects[1193] = strings[657];
    objects[1196] = strings[689];
    objects[1197] = strings[342];
    objects[1198] = strings[305];
    objects[1199] = strings[47];
    objects[1200] = strings[262];
    objects[1201] = strings[11];
    objects[1204] = strings[93];
    objects[1205] = strings[253];
    objects[1208] = strings[345];
    objects[1209] = strings[543];
    objects[1210] = strings[593];
    objects[1211] = strings[257];
    objects[1212] = strings[427];
    objects[1213] = strings[370];
    objects[1214] = strings[650];
    objects[1215] = strings[157];
    objects[1216] = strings[397];
    objects[1217] = strings[412];
    objects[1218] = strings[121];
    objects[1219] = strings[57];
    objects[1222] = strings[162];
    objects[1223] = strings[232];
    objects[1226] = strings[551];
    objects[1227] = strings[600];
    objects[1228] = strings[390];
    objects[1229] = strings[536];
    objects[1238] = strings[592];
    objects[1239] = strings[623];
    objects[1240] = strings[580];
    objects[1241] = strings[491];
    objects[1244] = strings[202];
    objects[1245] = strings[294];
    objects[1246] = strings[527];
    objects[1247] = new String[] {strings[86], strings[542]};
    objects[1250] = strings[458];
    objects[1251] = strings[368];
    objects[1256] = strings[123];
    objects[1257] = strings[375];
    objects[1262] = strings[381];
    objects[1263] = strings[82];
    objects[1286] = strings[7];
    objects[1287] = strings[386];
    objects[1290] = strings[643];
    objects[1291] = strings[79];
    objects[1296] = strings[189];
    objects[1297] = strings[83];
    objects[1300] = strings[404];
    objects[1301] = strings[150];
    objects[1302] = strings[401];
    objects[1303] = strings[382];
    objects[1310] = strings[369];
    objects[1311] = strings[447];
    objects[1312] = strings[195];
    objects[1313] = strings[310];
    objects[1314] = strings[356];
    objects[1315] = strings[254];
    objects[1318] = strings[677];
    objects[1319] = strings[392];
    objects[1326] = strings[632];
    objects[1327] = strings[237];
    objects[1328] = strings[78];
    objects[1329] = strings[141];
    objects[1330] = strings[617];
    objects[1331] = strings[622];
    objects[1332] = strings[335];
    objects[1333] = strings[90];
    objects[1342] = strings[234];
    objects[1343] = strings[699];
    objects[1344] = strings[584];
    objects[1345] = strings[270];
    objects[1350] = strings[239];
    objects[1351] = strings[726];
    objects[1352] = strings[500];
    objects[1353] = strings[722];
    objects[1354] = strings[359];
    objects[1355] = strings[493];
    objects[1356] = strings[658];
    objects[1357] = strings[318];
    objects[1362] = strings[199];
    objects[1363] = strings[609];
    objects[1364] = strings[152];
    objects[1365] = strings[101];
    // Assigned last, so a fully built table is published only when class initialization completes.
    table = objects;
  }


  public static final String[] get_msgid_plural_table() {
    // Builds a new array on each call, so a caller that changes it does not affect the pool. It
    // picks eight pooled strings; the table likewise holds eight two-element String[] values.
    return new String[] {
      encodedStrings[159],
      encodedStrings[325],
      encodedStrings[522],
      encodedStrings[124],
      encodedStrings[1],
      encodedStrings[323],
      encodedStrings[411],
      encodedStrings[12],
    };
  }

  /* Open-addressing lookup with double hashing over key/value pairs. */
  public Object lookup(String msgid) {
    // Home slot: clearing the sign bit keeps the remainder in 0..688, and the shift doubles it to
    // an even key index in 0..1376. For example, a masked hash of 700 gives 700 % 689 = 11, so i =
    // 22.
    int i = (msgid.hashCode() & Integer.MAX_VALUE) % 689 << 1;
    Object object = table[i];
    // An empty home slot means the id is absent; returning null lets ResourceBundle fall back to
    // the parent bundle.
    if (object == null) return null;
    // Returns the value stored right after the matching key, which may be a String or a String[].
    if (msgid.equals(object)) return table[i + 1];
    // The probe step depends on the same hash and is even and nonzero (2..1374), so probing stays
    // on key slots and always moves. For the masked hash of 700: 700 % 687 = 13, and (13 + 1) << 1
    // = 28.
    int j = ((msgid.hashCode() & Integer.MAX_VALUE) % 687 + 1) << 1;
    while (true) {
      // Continuing that example, the probes visit 50, 78 and so on. The loop ends only on a match
      // or an empty key slot, so its termination depends on the gaps left in the table.
      i += j;
      // Wraps around the table; for example, 1370 + 28 = 1398 becomes 20. A single subtraction is
      // enough because the step is always less than 1378.
      if (i >= 1378) i -= 1378;
      object = table[i];
      if (object == null) return null;
      if (msgid.equals(object)) return table[i + 1];
    }
  }

  @Override
  public Object handleGetObject(String msgid) throws MissingResourceException {
    // msgid must be non-null because lookup calls hashCode on it; ResourceBundle.getObject rejects
    // a null key before reaching this method.
    Object object = lookup(msgid);
    // Plain lookups of a plural entry return its first form, the one pluralEval selects for a
    // count of 1; callers that need other forms read the array through lookup.
    if (object instanceof String[]) return ((String[]) object)[0];
    // A null result tells ResourceBundle to try the parent bundle; MissingResourceException comes
    // from there when no bundle has the key.
    return object;
  }

  @Override
  public Enumeration getKeys() {
    // Lists only this bundle's message ids, in slot order rather than insertion order, without
    // visiting the parent.
    return new Enumeration() {
      // Always an even slot index, or 1378 once every key has been returned.
      private int idx;

      {
        // The handler array is only checked against null here; a null result stops the skip below
        // after one step.
        ApplicationHandler[] handlers = Messages_zh_CN.getHandlers();
        this.idx = 0;
        // Moves idx to the first occupied key slot. Slot 0 already holds a key, so with this table
        // idx stays at 0.
        while (this.idx < 1378 && Messages_de.table[this.idx] == null) {
          this.idx += 2;
          if (handlers == null) break;
        }
      }

      @Override
      public boolean hasMoreElements() {
        // 1378 is the end marker that nextElement leaves once no later key slot is occupied.
        return (this.idx < 1378);
      }

      @Override
      public Object nextElement() {
        // Reads the current key before advancing; this is valid only while hasMoreElements is
        // true, since idx must be below 1378.
        Object object = Messages_de.table[this.idx];
        // Steps two slots at a time so only key slots are checked, stopping at the next non-null
        // key or the end.
        do {
          this.idx += 2;
        } while (this.idx < 1378 && Messages_de.table[this.idx] == null);
        return object;
      }
    };
  }

  public static long pluralEval(long n) {
    // Maps a count to a plural form index: n = 1 gives 0, while 0, 2, 5 or -1 give 1. Any
    // two-element String[] value in table can be indexed with this result.
    return (n != 1L) ? 1 : 0;
  }

  public ResourceBundle getParent() {
    // Exposes the parent that ResourceBundle consults when handleGetObject returns null.
    return this.parent;
  }

  private static char[] toXorChars(String paramString) {
    // Works on its own char array, so the caller can mask it in place. For a single-character
    // chunk this extra mask combines with the one decodeString applies at position 0.
    char[] arrayOfChar = paramString.toCharArray();
    /* Single-character strings get an extra XOR on their only character. */
    if (arrayOfChar.length < 2) arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x2B);
    return arrayOfChar;
  }

  /**
   * Unmasks chars in place: each char is XORed with the pool key and with a mask that depends on
   * its position mod 7.
   */
  private static String decodeString(int paramInt, char[] paramArrayOfchar) {
    char[] arrayOfChar;
    int i = paramArrayOfchar.length;
    int j;
    for (j = 0, arrayOfChar = paramArrayOfchar; i > j; j++) {
      // Position masks by j % 7: 0→19, 1→33, 2→65, 3→99, 4→52, 5→125, 6→'+'. For example, j = 8
      // gives 8 % 7 = 1, so that char is XORed with 33 and the key.
      arrayOfChar[j] = (char) (arrayOfChar[j] ^ paramInt ^ ((j % 7 == 5) ? 125 : ((j % 7 == 0) ? 19 : ((j % 7 == 3) ? 99 : ((j % 7 == 4) ? 52 : ((j % 7 == 2) ? 65 : ((j % 7 == 1) ? 33 : '+')))))));
    }
    // Interning makes equal message ids share one String instance.
    return (new String(arrayOfChar)).intern();
  }
}
